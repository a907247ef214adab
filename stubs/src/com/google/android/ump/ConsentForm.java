// Stand-in for Google UMP consent (user-messaging-platform: not served, and it needs Google Play services and
// Google's consent server, so it can't be had here). ConsentForm: only its dismissal listener is used (by
// UserMessagingPlatform.loadAndShowConsentFormIfRequired); the stand-in never shows a form.
package com.google.android.ump;

/**
 * The SDK's ConsentForm also has show(activity, listener); this stub has only the listener.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
