// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). FullScreenContentCallback: the app subclasses it; show() calls shown, then dismissed.
package com.google.android.gms.ads;

/**
 * The SDK's callback also has onAdImpression and onAdClicked; this stub has neither, so neither is
 * ever called.
 */
public abstract class FullScreenContentCallback {
    public FullScreenContentCallback() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
