package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/**
 * Server answer of get-server and selective-config/{id}. config is the encoded v2ray JSON; once
 * decoded it is read as [Config] for the WebSocket host of the first outbound.
 */
data class VpnConfig(
    @SerializedName("id")
    val id: Long?,
    @SerializedName("config")
    val config: String?,
    @SerializedName("country")
    val country: Country?,
) {
    data class Country(
        @SerializedName("countryName")
        val countryName: String?,
        @SerializedName("persianLocation")
        val persianLocation: String?,
        @SerializedName("flag")
        val flag: String?,
        @SerializedName("flagLink")
        val flagLink: String?,
    )

    data class Config(
        @SerializedName("outbounds")
        val outbounds: List<Outbound>?,
    ) {
        data class Outbound(
            @SerializedName("streamSettings")
            val streamSettings: StreamSettings?,
        )

        data class StreamSettings(
            @SerializedName("wsSettings")
            val wsSettings: WsSettings?,
        )

        data class WsSettings(
            @SerializedName("headers")
            val headers: Headers?,
        )

        // v2ray writes the header as "Host"; "host" is read as well.
        data class Headers(
            @SerializedName(value = "Host", alternate = ["host"])
            val host: String?,
        )
    }
}
