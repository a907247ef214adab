/*
 * link assembles the pieces from the other helpers, so every formatter gets the same host
 * bracketing and percent-encoding.
 */
package protocol

import android.util.Base64
import com.sylazo.vpn.dto.V2rayConfig
import java.net.URLEncoder

/** Pieces the protocol formatters share when they build a share link. */
internal object ShareLink {

    /**
     * URLEncoder writes spaces as plus; turning those into %20 leaves a literal plus alone, since
     * it was already encoded as %2B.
     */
    fun urlEncode(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    /**
     * NO_WRAP keeps the output on one line; the alphabet is the standard one, with padding.
     */
    fun base64(text: String): String = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** "host:port", with an IPv6 address in brackets. */
    fun hostPort(outbound: V2rayConfig.OutboundBean): String {
        val host = outbound.getServerAddress().orEmpty()
        // A host containing a colon is bracketed, and a missing port becomes 0, giving for example
        // "host:0".
        return (if (host.contains(':')) "[$host]" else host) + ":" + (outbound.getServerPort() ?: 0)
    }

    /** The transport and TLS parameters of vless/trojan links. */
    fun streamParams(stream: V2rayConfig.OutboundBean.StreamSettingsBean?): List<Pair<String, String?>> = listOf(
        "security" to stream?.security,
        "sni" to stream?.tlsSettings?.serverName,
        "type" to stream?.network,
        "host" to stream?.wsSettings?.headers?.host,
        "path" to stream?.wsSettings?.path,
    )

    /** "userInfo@host:port?query#remarks"; parameters without a value are left out. */
    fun link(userInfo: String?, outbound: V2rayConfig.OutboundBean, params: List<Pair<String, String?>>, remarks: String): String {
        val query = params.filter { !it.second.isNullOrEmpty() }
            .joinToString("&") { it.first + "=" + urlEncode(it.second!!) }
        // The fragment is always added, so empty remarks still end the link with #.
        return (if (userInfo.isNullOrEmpty()) "" else "$userInfo@") + hostPort(outbound) +
            (if (query.isEmpty()) "" else "?$query") + "#" + urlEncode(remarks)
    }
}
