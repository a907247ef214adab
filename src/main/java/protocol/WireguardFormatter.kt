/*
 * Uses the URL-encoded secretKey as the user part, and the first peer's public key plus the
 * address as parameters.
 */
package protocol

import com.sylazo.vpn.dto.ServerConfig

/** The part of a wireguard:// link after the scheme: secretKey@host:port?publickey=..&address=..#remarks. */
object WireguardFormatter {
    fun toUri(config: ServerConfig): String {
        val outbound = config.getProxyOutbound() ?: return ""
        val settings = outbound.settings
        // A list such as [a, b] becomes "a,b", any other value its toString, and null drops the
        // parameter.
        val address = settings?.address.let { if (it is List<*>) it.joinToString(",") else it?.toString() }
        val params = listOf(
            "publickey" to settings?.peers?.firstOrNull()?.publicKey,
            "address" to address,
        )
        return ShareLink.link(settings?.secretKey?.let { ShareLink.urlEncode(it) }, outbound, params, config.remarks)
    }
}
