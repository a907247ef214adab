// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). LoadAdError: what a failed load reports (AdStandIn.loadMode = FAIL).
package com.google.android.gms.ads;

/**
 * Unlike the SDK's LoadAdError, this one has no getResponseInfo().
 */
public class LoadAdError extends AdError {
}
