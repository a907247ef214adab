// Stand-in for Google Mobile Ads (play-services-ads, not served; its SDK needs Google Play services and a
// network ad server, so it can't be had here). This class is the stand-in's own (not an SDK class): it holds
// the one switch a test may set and the shared behaviour of the ad formats. Nothing in the app sets it.
//   loadMode = DELIVER (default): a load delivers an ad (posted on the main looper);
//   loadMode = FAIL: a load reports onAdFailedToLoad (posted);
//   loadMode = HOLD: a load gets no answer until releaseHeld() delivers it (or reset() drops it).
// show() reports shown, then dismissed (each posted). No paid event is ever raised.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public final class AdStandIn {
    public static final int DELIVER = 0;
    public static final int FAIL = 1;
    public static final int HOLD = 2;

    /** Set by a test to make the following loads fail or be held back. */
    public static volatile int loadMode = DELIVER;

    private static final List<Runnable> held = new ArrayList<>();

    private AdStandIn() {
    }

    /** Delivers every held load (posted on the main looper). */
    public static void releaseHeld() {
        List<Runnable> loads;
        synchronized (held) {
            loads = new ArrayList<>(held);
            held.clear();
        }
        for (Runnable load : loads) {
            post(load);
        }
    }

    /** Back to DELIVER, dropping held loads. */
    public static void reset() {
        loadMode = DELIVER;
        synchronized (held) {
            held.clear();
        }
    }

    /** Answers one load according to loadMode: {@code deliver} is run for an ad, {@code fail} for a failure. */
    public static void load(Runnable deliver, Runnable fail) {
        int mode = loadMode;
        if (mode == FAIL) {
            post(fail);
        } else if (mode == HOLD) {
            synchronized (held) {
                held.add(deliver);
            }
        } else {
            post(deliver);
        }
    }

    /** The load details of an ad delivered now for a load started at {@code startedAt} (SystemClock.elapsedRealtime). */
    public static ResponseInfo responseInfo(long startedAt) {
        long latency = SystemClock.elapsedRealtime() - startedAt;
        return new ResponseInfo(new AdapterResponseInfo("AdStandIn", "", "", "", latency), new Bundle());
    }

    /** The failure a FAIL load reports. */
    public static LoadAdError noFill() {
        return new LoadAdError();
    }

    /** Reports shown, then dismissed to {@code callback}, each step posted after the one before. */
    public static void show(final FullScreenContentCallback callback) {
        if (callback == null) {
            return;
        }
        // Dismissal follows right after showing, where the SDK reports it only when the user
        // closes the ad; no impression or click is ever reported here.
        post(() -> {
            callback.onAdShowedFullScreenContent();
            post(callback::onAdDismissedFullScreenContent);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** What the three full-screen ad formats share: their unit id, load details and content callback. */
    public abstract static class FullScreenAd {
        private final String adUnitId;
        private final ResponseInfo responseInfo;
        private FullScreenContentCallback fullScreenContentCallback;

        protected FullScreenAd(String adUnitId, ResponseInfo responseInfo) {
            this.adUnitId = adUnitId;
            this.responseInfo = responseInfo;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public ResponseInfo getResponseInfo() {
            return responseInfo;
        }

        public FullScreenContentCallback getFullScreenContentCallback() {
            return fullScreenContentCallback;
        }

        public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
            this.fullScreenContentCallback = fullScreenContentCallback;
        }

        /** Accepted and never called: a stand-in ad earns nothing. */
        public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        }

        protected void showAd() {
            show(fullScreenContentCallback);
        }
    }
}
