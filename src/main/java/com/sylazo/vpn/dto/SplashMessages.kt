package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/** ConfigurationResponse.splashMessages: a JSON array of messages, each shown once by id. */
class SplashMessages : ArrayList<SplashMessages.Item>() {
    data class Item(
        @SerializedName("id")
        val id: Int?,
        @SerializedName("message")
        val message: String?,
    )
}
