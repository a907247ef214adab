// Stand-in for Google UMP consent (user-messaging-platform: not served, and it needs Google Play services and
// Google's consent server, so it can't be had here). ConsentRequestParameters: built and passed to requestConsentInfoUpdate; carries nothing.
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder() {
        }

        /**
         * The SDK's Builder also sets under-age tagging and debug settings; this one sets nothing.
         */
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
