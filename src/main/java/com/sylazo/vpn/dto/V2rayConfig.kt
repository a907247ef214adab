package com.sylazo.vpn.dto

import com.google.gson.annotations.SerializedName

/**
 * The parts of a v2ray JSON config that this app reads: the outbounds, with the settings a share
 * link and the server list need. Other keys are not kept.
 */
data class V2rayConfig(
    @SerializedName("outbounds")
    val outbounds: List<OutboundBean>?,
) {
    /** The first outbound whose protocol is a proxy protocol (not freedom, blackhole, dns). */
    fun getProxyOutbound(): OutboundBean? = outbounds?.firstOrNull { outbound ->
        EConfigType.entries.any { it != EConfigType.CUSTOM && it.name.equals(outbound.protocol, ignoreCase = true) }
    }

    data class OutboundBean(
        @SerializedName("protocol")
        val protocol: String?,
        @SerializedName("settings")
        val settings: OutSettingsBean?,
        @SerializedName("streamSettings")
        val streamSettings: StreamSettingsBean?,
    ) {
        /** vmess/vless: vnext[0]; shadowsocks/socks/trojan: servers[0]; wireguard: peers[0].endpoint "host:port". */
        fun getServerAddress(): String? =
            settings?.vnext?.firstOrNull()?.address
                ?: settings?.servers?.firstOrNull()?.address
                ?: settings?.peers?.firstOrNull()?.endpoint?.substringBeforeLast(":")?.removePrefix("[")?.removeSuffix("]")

        fun getServerPort(): Int? =
            settings?.vnext?.firstOrNull()?.port
                ?: settings?.servers?.firstOrNull()?.port
                ?: settings?.peers?.firstOrNull()?.endpoint?.substringAfterLast(":")?.toIntOrNull()

        data class OutSettingsBean(
            @SerializedName("vnext")
            val vnext: List<VnextBean>?,
            @SerializedName("servers")
            val servers: List<ServersBean>?,
            @SerializedName("secretKey")
            val secretKey: String?,
            // wireguard: a list of interface addresses; other protocols (dns) may put a string here.
            @SerializedName("address")
            val address: Any?,
            @SerializedName("peers")
            val peers: List<WireGuardBean>?,
        ) {
            data class VnextBean(
                @SerializedName("address")
                val address: String?,
                @SerializedName("port")
                val port: Int?,
                @SerializedName("users")
                val users: List<UsersBean>?,
            ) {
                data class UsersBean(
                    @SerializedName("id")
                    val id: String?,
                    @SerializedName("alterId")
                    val alterId: Int?,
                    @SerializedName("encryption")
                    val encryption: String?,
                    @SerializedName("flow")
                    val flow: String?,
                )
            }

            data class ServersBean(
                @SerializedName("address")
                val address: String?,
                @SerializedName("port")
                val port: Int?,
                @SerializedName("method")
                val method: String?,
                @SerializedName("password")
                val password: String?,
                @SerializedName("users")
                val users: List<SocksUsersBean>?,
            ) {
                data class SocksUsersBean(
                    @SerializedName("user")
                    val user: String?,
                    @SerializedName("pass")
                    val pass: String?,
                )
            }

            data class WireGuardBean(
                @SerializedName("publicKey")
                val publicKey: String?,
                @SerializedName("endpoint")
                val endpoint: String?,
            )
        }

        data class StreamSettingsBean(
            @SerializedName("network")
            val network: String?,
            @SerializedName("security")
            val security: String?,
            @SerializedName("wsSettings")
            val wsSettings: WsSettingsBean?,
            @SerializedName("tlsSettings")
            val tlsSettings: TlsSettingsBean?,
        ) {
            data class WsSettingsBean(
                @SerializedName("path")
                val path: String?,
                @SerializedName("headers")
                val headers: HeadersBean?,
            ) {
                // v2ray writes the header as "Host"; "host" is read as well.
                data class HeadersBean(
                    @SerializedName(value = "Host", alternate = ["host"])
                    val host: String?,
                )
            }

            data class TlsSettingsBean(
                @SerializedName("serverName")
                val serverName: String?,
            )
        }
    }
}
