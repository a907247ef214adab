// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). ResponseInfo: an ad's load details; the stand-in has no mediation, so the extras are empty.
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * The SDK's ResponseInfo also gives a response id and every adapter tried; this stub has only the
 * one that filled.
 */
public final class ResponseInfo {
    private final AdapterResponseInfo loadedAdapterResponseInfo;
    private final Bundle responseExtras;

    ResponseInfo(AdapterResponseInfo loadedAdapterResponseInfo, Bundle responseExtras) {
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
        this.responseExtras = responseExtras;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }
}
