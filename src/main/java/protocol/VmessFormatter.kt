/*
 * Unlike the other formatters it puts every field, remarks included, into one JSON object and
 * base64-encodes it, with no host part or fragment outside.
 */
package protocol

import com.google.gson.GsonBuilder
import com.sylazo.vpn.dto.ServerConfig

/** The part of a vmess:// link after the scheme: base64 of the v2 JSON form. */
object VmessFormatter {
    fun toUri(config: ServerConfig): String {
        val outbound = config.getProxyOutbound() ?: return ""
        val vnext = outbound.settings?.vnext?.firstOrNull()
        val user = vnext?.users?.firstOrNull()
        val stream = outbound.streamSettings
        // Missing values fall back to defaults (port 0, aid 0, net tcp, empty tls), and
        // linkedMapOf keeps the keys in this order in the JSON.
        val fields = linkedMapOf(
            "v" to "2",
            "ps" to config.remarks,
            "add" to outbound.getServerAddress().orEmpty(),
            "port" to (outbound.getServerPort() ?: 0).toString(),
            "id" to user?.id.orEmpty(),
            "aid" to (user?.alterId ?: 0).toString(),
            "net" to (stream?.network ?: "tcp"),
            "type" to "none",
            "host" to stream?.wsSettings?.headers?.host.orEmpty(),
            "path" to stream?.wsSettings?.path.orEmpty(),
            "tls" to (if (stream?.security == "tls") "tls" else ""),
        )
        // HTML escaping is off, so characters such as & or = in remarks stay literal instead of
        // becoming unicode escapes.
        return ShareLink.base64(GsonBuilder().disableHtmlEscaping().create().toJson(fields))
    }
}
