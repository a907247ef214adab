package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/** A subscription (Gson JSON in the MMKV store SUB). */
data class SubscriptionItem(
    @SerializedName("remarks")
    val remarks: String?,
)
