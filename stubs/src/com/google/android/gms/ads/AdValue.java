// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). AdValue: the value of a paid event. The stand-in raises no paid event, so none is ever made.
package com.google.android.gms.ads;

/**
 * The SDK's AdValue also holds the PrecisionType constants that getPrecisionType() returns; this
 * stub defines none.
 */
public final class AdValue {
    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    private AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
