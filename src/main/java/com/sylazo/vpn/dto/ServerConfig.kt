package com.sylazo.vpn.dto

/**
 * A stored server (Gson JSON in the MMKV store SERVER_CONFIG). For the custom servers this app
 * adds, fullConfig holds the whole v2ray JSON.
 */
data class ServerConfig(
    val configType: EConfigType,
    var country: VpnConfig.Country? = null,
    var remarks: String = "",
    var subscriptionId: String = "",
    var fullConfig: V2rayConfig? = null,
) {
    companion object {
        fun create(configType: EConfigType): ServerConfig = ServerConfig(configType)
    }

    fun getProxyOutbound(): V2rayConfig.OutboundBean? = fullConfig?.getProxyOutbound()
}
