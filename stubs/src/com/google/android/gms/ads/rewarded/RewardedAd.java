// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). RewardedAd: load answers as AdStandIn.loadMode says (default: an ad, posted on
// the main looper); show() reports shown then dismissed; no paid event is ever raised.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdStandIn;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd extends AdStandIn.FullScreenAd {
    private RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    public static void load(Context context, final String adUnitId, AdRequest adRequest, final RewardedAdLoadCallback loadCallback) {
        final long startedAt = SystemClock.elapsedRealtime();
        // The context and request are ignored, and the unit id is only stored; the answer rests on
        // AdStandIn.loadMode alone.
        AdStandIn.load(
                () -> loadCallback.onAdLoaded(new RewardedAd(adUnitId, AdStandIn.responseInfo(startedAt))),
                () -> loadCallback.onAdFailedToLoad(AdStandIn.noFill()));
    }

    /** The reward listener is never called: a stand-in ad grants no reward. */
    public void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener) {
        // The activity is ignored as well: nothing is drawn, and only the content callback events
        // are posted.
        showAd();
    }
}
