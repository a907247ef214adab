/*
 * Each protocol's stored config is turned into a share link, checked character for character. The
 * helper `link` stores a fresh server, runs ServerShareHelper.shareConfig on its guid and reads
 * the link back from the clipboard. The vmess link is checked by decoding its Base64 payload,
 * because its fields travel as JSON; the other protocols are compared as whole URLs.
 */
package com.sylazo.vpn.rows

import android.content.ClipboardManager
import com.google.gson.Gson
import com.sylazo.vpn.dto.EConfigType
import com.sylazo.vpn.dto.ServerConfig
import com.sylazo.vpn.dto.V2rayConfig
import com.sylazo.vpn.util.ServerRepository
import com.sylazo.vpn.util.ServerShareHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

/**
 * This is internal, so other tests in the module can reuse it. Its fields reappear in the vmess
 * payload checked below: address gives add, port 443 gives the string "443", alterId 0 gives aid
 * "0", and the ws Host header gives host.
 */
internal const val VMESS_OUTBOUND = """{"tag":"proxy","protocol":"vmess","settings":{"vnext":[{"address":"vm.example",
    "port":443,"users":[{"id":"154c5a9f-eeac-48b7-8a6f-97077e6f7795","alterId":0,"security":"auto"}]}]},
    "streamSettings":{"network":"ws","security":"tls","wsSettings":{"path":"/ws","headers":{"Host":"cdn.example"}}}}"""

/** Stores a server as the app does: its v2ray JSON parsed with Gson into ServerConfig.fullConfig, saved by guid. */
internal fun storeServer(type: EConfigType, remarks: String, outbound: String): String {
    val config = ServerConfig.create(type)
    config.remarks = remarks
    // The outbound text is spliced in raw, so it must be a complete JSON object; it always comes
    // first, ahead of a freedom outbound tagged direct.
    config.fullConfig = Gson().fromJson(
        """{"outbounds":[$outbound,{"tag":"direct","protocol":"freedom","settings":{}}]}""", V2rayConfig::class.java)
    // The returned string is the guid that shareConfig receives in `link`.
    return ServerRepository.INSTANCE.saveServerConfig("", config)
}

@RunWith(RobolectricTestRunner::class)
class ShareLinksTest {

    /** Each protocol's link from a stored config, as ServerShareHelper.shareConfig hands it on (to the clipboard). */
    @Test
    fun shareLinkPerProtocolFromAStoredConfig() {
        val app = RuntimeEnvironment.getApplication()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        fun link(type: EConfigType, outbound: String): String {
            // A result of 0 is required before the clipboard is read. Every server is stored with
            // the remarks "My server", which is why each link ends in #My%20server, with the space
            // percent-encoded.
            assertEquals(0, ServerShareHelper.INSTANCE.shareConfig(app, storeServer(type, "My server", outbound)))
            // Each share replaces the primary clip, so item 0 always holds the link just made.
            return clipboard.primaryClip!!.getItemAt(0).text.toString()
        }

        val vmess = link(EConfigType.VMESS, VMESS_OUTBOUND)
        assertEquals("vmess://", vmess.take(8))
        // Because the comparison is on the exact string, key order and the quoting of port and aid
        // as strings both matter. The basic Base64 decoder accepts missing padding but rejects
        // line breaks or URL-safe characters in the payload.
        assertEquals("""{"v":"2","ps":"My server","add":"vm.example","port":"443",""" +
            """"id":"154c5a9f-eeac-48b7-8a6f-97077e6f7795","aid":"0","net":"ws","type":"none",""" +
            """"host":"cdn.example","path":"/ws","tls":"tls"}""", String(Base64.getDecoder().decode(vmess.drop(8))))

        assertEquals("ss://YWVzLTI1Ni1nY206c2VjcmV0@ss.example:8388#My%20server", link(EConfigType.SHADOWSOCKS,
            """{"protocol":"shadowsocks","settings":{"servers":[{"address":"ss.example","port":8388,
            "method":"aes-256-gcm","password":"secret"}]}}"""))

        assertEquals("socks://dTpw@socks.example:1080#My%20server", link(EConfigType.SOCKS,
            """{"protocol":"socks","settings":{"servers":[{"address":"socks.example","port":1080,
            "users":[{"user":"u","pass":"p"}]}]}}"""))

        assertEquals("vless://c33d8c17-2802-4482-8207-176eda2b0915@vl.example:443?encryption=none&flow=xtls-rprx-vision" +
            "&security=tls&sni=sni.example&type=tcp#My%20server", link(EConfigType.VLESS,
            """{"protocol":"vless","settings":{"vnext":[{"address":"vl.example","port":443,"users":[{
            "id":"c33d8c17-2802-4482-8207-176eda2b0915","encryption":"none","flow":"xtls-rprx-vision"}]}]},
            "streamSettings":{"network":"tcp","security":"tls","tlsSettings":{"serverName":"sni.example"}}}"""))

        // The @ in the password becomes %40; left raw, it would be taken as the separator between
        // user and host.
        assertEquals("trojan://p%40ss@tr.example:443?security=tls&sni=sni.example&type=tcp#My%20server", link(EConfigType.TROJAN,
            """{"protocol":"trojan","settings":{"servers":[{"address":"tr.example","port":443,"password":"p@ss"}]},
            "streamSettings":{"network":"tcp","security":"tls","tlsSettings":{"serverName":"sni.example"}}}"""))

        // The secret key is the user part and the endpoint's host:port is the authority. The =
        // signs and the / in the address list's first entry are percent-encoded as %3D and %2F.
        assertEquals("wireguard://sk%3D@wg.example:51820?publickey=pk%3D&address=10.0.0.2%2F32#My%20server",
            link(EConfigType.WIREGUARD, """{"protocol":"wireguard","settings":{"secretKey":"sk=",
            "address":["10.0.0.2/32"],"peers":[{"publicKey":"pk=","endpoint":"wg.example:51820"}]}}"""))
    }
}
