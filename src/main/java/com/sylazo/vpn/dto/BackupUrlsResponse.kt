package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/** A backup source's answer: interactionPoints is the encoded JSON array of base URLs. */
data class BackupUrlsResponse(
    @SerializedName("interactionPoints")
    val interactionPoints: String?,
)
