// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). AdapterResponseInfo: the ad source that filled a load (here the stand-in itself, with its load time).
package com.google.android.gms.ads;

/**
 * The SDK's AdapterResponseInfo also gives the adapter class name, credentials and an AdError;
 * this stub has only the source names, ids and latency.
 */
public final class AdapterResponseInfo {
    private final String adSourceName;
    private final String adSourceId;
    private final String adSourceInstanceName;
    private final String adSourceInstanceId;
    private final long latencyMillis;

    AdapterResponseInfo(String adSourceName, String adSourceId, String adSourceInstanceName,
            String adSourceInstanceId, long latencyMillis) {
        this.adSourceName = adSourceName;
        this.adSourceId = adSourceId;
        this.adSourceInstanceName = adSourceInstanceName;
        this.adSourceInstanceId = adSourceInstanceId;
        this.latencyMillis = latencyMillis;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public String getAdSourceInstanceName() {
        return adSourceInstanceName;
    }

    public String getAdSourceInstanceId() {
        return adSourceInstanceId;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }
}
