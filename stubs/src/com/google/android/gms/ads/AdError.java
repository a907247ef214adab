// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). AdError: what a failed show reports; the app reads nothing from it, so it has no members.
package com.google.android.gms.ads;

/**
 * The SDK's AdError reports a code, a message and a domain; this stub has none of them.
 */
public class AdError {
}
