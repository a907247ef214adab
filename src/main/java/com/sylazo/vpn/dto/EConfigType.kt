package com.sylazo.vpn.dto

/**
 * Kind of a stored server; protocolScheme is the share-link prefix.
 */
enum class EConfigType(val protocolScheme: String) {
    VMESS("vmess://"),
    SHADOWSOCKS("ss://"),
    SOCKS("socks://"),
    VLESS("vless://"),
    TROJAN("trojan://"),
    WIREGUARD("wireguard://"),
    CUSTOM("custom://"),
}
