// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). AppOpenAd: load answers as AdStandIn.loadMode says (default: an ad, posted on
// the main looper); show() reports shown then dismissed; no paid event is ever raised.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdStandIn;
import com.google.android.gms.ads.ResponseInfo;

public class AppOpenAd extends AdStandIn.FullScreenAd {
    private AppOpenAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    public static void load(Context context, final String adUnitId, AdRequest adRequest, final AppOpenAdLoadCallback loadCallback) {
        final long startedAt = SystemClock.elapsedRealtime();
        // The context and request are ignored, and the unit id is only stored; the answer rests on
        // AdStandIn.loadMode alone.
        AdStandIn.load(
                () -> loadCallback.onAdLoaded(new AppOpenAd(adUnitId, AdStandIn.responseInfo(startedAt))),
                () -> loadCallback.onAdFailedToLoad(AdStandIn.noFill()));
    }

    public void show(Activity activity) {
        // The activity is ignored: nothing is drawn, and only the content callback events are
        // posted.
        showAd();
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
        public AppOpenAdLoadCallback() {
        }
    }
}
