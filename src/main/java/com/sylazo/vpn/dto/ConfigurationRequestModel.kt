package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/** Body of POST get-configuration. */
data class ConfigurationRequestModel(
    @SerializedName("vpnEnabled")
    val vpnEnabled: Boolean?,
    @SerializedName("segment")
    val segment: Segment?,
)
