// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). AdRequest: built and passed to the loads; carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        /**
         * The SDK's Builder also takes keywords, a content URL and extras; this one takes nothing.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
