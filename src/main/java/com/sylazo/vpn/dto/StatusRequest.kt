package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/**
 * Body of POST get-server. The home screen passes serverId/pingTime/isVerified/isConnected/
 * isAutoConnect (by name or in that order); the splash uses the second constructor.
 */
data class StatusRequest(
    @SerializedName("serverId")
    val serverId: Long? = null,
    @SerializedName("pingTime")
    val pingTime: Long? = null,
    @SerializedName("isVerified")
    val isVerified: Boolean = false,
    @SerializedName("isConnected")
    val isConnected: Boolean = false,
    @SerializedName("isAutoConnect")
    val isAutoConnect: Boolean = false,
    @SerializedName("segment")
    val segment: Segment,
) {
    /** The splash's names: adsEnabled is sent as isVerified, connected as isConnected, refresh as isAutoConnect. */
    constructor(adsEnabled: Boolean, refresh: Boolean, connected: Boolean, segment: Segment) :
        this(isVerified = adsEnabled, isConnected = connected, isAutoConnect = refresh, segment = segment)
}
