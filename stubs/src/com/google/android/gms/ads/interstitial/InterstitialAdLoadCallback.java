// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). InterstitialAdLoadCallback: the load callback of InterstitialAd.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
    public InterstitialAdLoadCallback() {
    }
}
