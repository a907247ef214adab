/*
 * Takes the first user of the first vnext entry: its id forms the user part, and its own
 * parameters come before the shared stream ones.
 */
package protocol

import com.sylazo.vpn.dto.ServerConfig

/** The part of a vless:// link after the scheme: uuid@host:port?encryption=..&flow=..&security=..&type=..#remarks. */
object VlessFormatter {
    fun toUri(config: ServerConfig): String {
        val outbound = config.getProxyOutbound() ?: return ""
        val user = outbound.settings?.vnext?.firstOrNull()?.users?.firstOrNull()
        // encryption defaults to none, so it is always present; a null flow is dropped.
        val params = listOf(
            "encryption" to (user?.encryption ?: "none"),
            "flow" to user?.flow,
        ) + ShareLink.streamParams(outbound.streamSettings)
        return ShareLink.link(user?.id, outbound, params, config.remarks)
    }
}
