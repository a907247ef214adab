package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/** Body of POST show-ads: an ad was shown. */
data class ShowAdsRequest(
    @SerializedName("serverId")
    val serverId: Long?,
    @SerializedName("adsUuid")
    val adsUuid: String?,
    @SerializedName("isVerified")
    val isVerified: Boolean?,
    @SerializedName("connectionId")
    val connectionId: Long?,
)
