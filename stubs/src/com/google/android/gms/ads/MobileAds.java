// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). MobileAds: initialize completes at once (listener posted on the main looper).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // The context is ignored; the listener gets an empty status, with no adapter map, on a
        // later main-looper turn.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }
}
