/*
 * Reads method and password from the first server of the proxy outbound and passes no query
 * parameters.
 */
package protocol

import com.sylazo.vpn.dto.ServerConfig

/** The part of an ss:// link after the scheme: base64(method:password)@host:port#remarks. */
object ShadowsocksFormatter {
    fun toUri(config: ServerConfig): String {
        val outbound = config.getProxyOutbound() ?: return ""
        val server = outbound.settings?.servers?.firstOrNull()
        // Without a server this is still base64 of a lone colon.
        val userInfo = ShareLink.base64(server?.method.orEmpty() + ":" + server?.password.orEmpty())
        return ShareLink.link(userInfo, outbound, emptyList(), config.remarks)
    }
}
