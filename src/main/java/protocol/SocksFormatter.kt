/*
 * Takes the first user of the first server for the user part and adds no query.
 */
package protocol

import com.sylazo.vpn.dto.ServerConfig

/** The part of a socks:// link after the scheme: base64(user:pass)@host:port#remarks (no user part without a user). */
object SocksFormatter {
    fun toUri(config: ServerConfig): String {
        val outbound = config.getProxyOutbound() ?: return ""
        val user = outbound.settings?.servers?.firstOrNull()?.users?.firstOrNull()
        // A null pass becomes empty, so a user with only a name gives base64 of "name:".
        val userInfo = user?.let { ShareLink.base64(it.user.orEmpty() + ":" + it.pass.orEmpty()) }
        return ShareLink.link(userInfo, outbound, emptyList(), config.remarks)
    }
}
