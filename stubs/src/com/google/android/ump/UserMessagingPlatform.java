// Stand-in for Google UMP consent (user-messaging-platform: not served, and it needs Google Play services and
// Google's consent server, so it can't be had here). UserMessagingPlatform: one ConsentInformation per process, whose update
// succeeds (posted on the main looper) with no form required and canRequestAds() true; the form call shows
// nothing and reports dismissal without an error (posted).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new StandInConsentInformation();
        }
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            final ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        post(() -> onConsentFormDismissedListener.onConsentFormDismissed(null));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class StandInConsentInformation implements ConsentInformation {
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                final OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
                OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {
            // The activity and params are ignored, no server is asked, and the failure listener is
            // never called.
            post(onConsentInfoUpdateSuccessListener::onConsentInfoUpdateSuccess);
        }

        @Override
        public boolean canRequestAds() {
            // Always true, even before any update, where UMP answers from the stored consent
            // status.
            return true;
        }
    }
}
