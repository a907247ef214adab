package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/** Body of POST revenue: a paid event of an ad; adUnitId is sent in encNative form. */
data class RevenueRequestModel(
    @SerializedName("serverId")
    val serverId: Long?,
    @SerializedName("deviceId")
    val deviceId: String?,
    @SerializedName("adsUuid")
    val adsUuid: String?,
    @SerializedName("latencyMillis")
    val latencyMillis: Long?,
    @SerializedName("valueMicros")
    val valueMicros: Long?,
    @SerializedName("currencyCode")
    val currencyCode: String?,
    @SerializedName("precisionType")
    val precisionType: Int?,
    @SerializedName("adUnitId")
    val adUnitId: String?,
    @SerializedName("adSourceName")
    val adSourceName: String?,
    @SerializedName("adSourceId")
    val adSourceId: String?,
    @SerializedName("adSourceInstanceName")
    val adSourceInstanceName: String?,
    @SerializedName("adSourceInstanceId")
    val adSourceInstanceId: String?,
    @SerializedName("mediationGroupName")
    val mediationGroupName: String?,
    @SerializedName("mediationAbTestName")
    val mediationAbTestName: String?,
    @SerializedName("mediationAbTestVariant")
    val mediationAbTestVariant: String?,
    @SerializedName("isVerified")
    val isVerified: Boolean?,
    @SerializedName("connectionId")
    val connectionId: Long?,
)
