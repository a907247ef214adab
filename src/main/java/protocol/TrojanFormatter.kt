/*
 * Puts the first server's password, URL-encoded, before the host and the shared transport and TLS
 * parameters after it; without a password there is no user part.
 */
package protocol

import com.sylazo.vpn.dto.ServerConfig

/** The part of a trojan:// link after the scheme: password@host:port?security=..&type=..#remarks. */
object TrojanFormatter {
    fun toUri(config: ServerConfig): String {
        val outbound = config.getProxyOutbound() ?: return ""
        val password = outbound.settings?.servers?.firstOrNull()?.password
        return ShareLink.link(password?.let { ShareLink.urlEncode(it) }, outbound, ShareLink.streamParams(outbound.streamSettings), config.remarks)
    }
}
