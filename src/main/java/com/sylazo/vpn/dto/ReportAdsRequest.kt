package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/** Body of POST report-ads: one ad load, successful or not. */
data class ReportAdsRequest(
    @SerializedName("serverId")
    val serverId: Long?,
    @SerializedName("success")
    val success: Boolean?,
    @SerializedName("loadSeconds")
    val loadSeconds: Long?,
    @SerializedName("adsUuid")
    val adsUuid: String?,
    @SerializedName("isVerified")
    val isVerified: Boolean?,
    @SerializedName("connectionId")
    val connectionId: Long?,
)
