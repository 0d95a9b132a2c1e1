/*
 * Checks that XrayConfig.parse turns a share link and a local port into an Xray JSON config. That
 * config holds a SOCKS inbound on the port and a proxy-out outbound carrying the link's protocol,
 * server, credentials and stream settings. Each test reads the config back through org.json, so
 * what it checks is the serialized output of toJson.
 */
package com.alsanex.mtvpn.models

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class XrayConfigTest {

    /**
     * Returns the first outbound whose tag matches; if there is none, first throws
     * NoSuchElementException and the test fails.
     */
    private fun outbound(config: JSONObject, tag: String): JSONObject {
        val outbounds = config.getJSONArray("outbounds")
        return (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.first { it.getString("tag") == tag }
    }

    /**
     * The inbound is expected at index 0, tagged proxy-in and bound to loopback.
     */
    private fun assertSocksInbound(config: JSONObject, port: Int) {
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("socks", inbound.getString("protocol"))
        assertEquals(port, inbound.getInt("port"))
        assertEquals("proxy-in", inbound.getString("tag"))
        assertEquals("127.0.0.1", inbound.getString("listen"))
    }

    @Test
    fun vlessLinkWithWebsocketAndTlsBecomesAConfigWithItsInbound() {
        // The user id comes before the @ and the host and port follow it. The query supplies
        // security, SNI, transport, path and the Host header.
        val link = "vless://0b3e2f8e-1111-4222-8333-944455556666@edge.example.com:443" +
            "?encryption=none&security=tls&sni=cdn.example.com&type=ws&path=/tunnel&host=cdn.example.com"
        val config = JSONObject(XrayConfig().parse(link, 10808).toJson())

        assertSocksInbound(config, 10808)
        val proxy = outbound(config, "proxy-out")
        assertEquals("vless", proxy.getString("protocol"))
        val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("edge.example.com", server.getString("address"))
        assertEquals(443, server.getInt("port"))
        assertEquals("0b3e2f8e-1111-4222-8333-944455556666", server.getJSONArray("users").getJSONObject(0).getString("id"))
        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("ws", stream.getString("network"))
        assertEquals("/tunnel", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals("tls", stream.getString("security"))
        assertEquals("cdn.example.com", stream.getJSONObject("tlsSettings").getString("serverName"))
    }

    @Test
    fun websocketLinkKeepsEqualsSignsTakesValuelessParametersAndLeavesHostEmpty() {
        // The path is percent-encoded, so its decoded value keeps ?ed=2048 intact and the parser
        // must not split on that inner =. allowInsecure, with no value, stands last and must not
        // disturb the parameters before it.
        val link = "vless://0b3e2f8e-1111-4222-8333-944455556666@edge.example.com:443?type=ws&path=%2Fws%3Fed%3D2048&security=tls&allowInsecure"
        val stream = outbound(JSONObject(XrayConfig().parse(link, 10808).toJson()), "proxy-out").getJSONObject("streamSettings")

        assertEquals("/ws?ed=2048", stream.getJSONObject("wsSettings").getString("path"))
        // Without a host parameter the core uses the server's own.
        assertEquals("", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("tls", stream.getString("security"))
    }

    @Test
    fun shadowsocksLinkDecodesMethodAndPassword() {
        // NO_WRAP keeps the encoded user info on one line. The decoded method:password pair is
        // split at its first colon only, as the expected password shows.
        val userInfo = Base64.encodeToString("aes-256-gcm:s3cret:with:colons".toByteArray(), Base64.NO_WRAP)
        val config = JSONObject(XrayConfig().parse("ss://$userInfo@10.0.0.1:8388", 20000).toJson())

        assertSocksInbound(config, 20000)
        val proxy = outbound(config, "proxy-out")
        assertEquals("shadowsocks", proxy.getString("protocol"))
        val server = proxy.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("10.0.0.1", server.getString("address"))
        assertEquals(8388, server.getInt("port"))
        assertEquals("aes-256-gcm", server.getString("method"))
        assertEquals("s3cret:with:colons", server.getString("password"))
        // A link with no security parameter gives a stream security of none.
        assertEquals("none", proxy.getJSONObject("streamSettings").getString("security"))

        // The user info may also stand in plain text.
        val plain = outbound(JSONObject(XrayConfig().parse("ss://2022-blake3-aes-128-gcm:c2VjcmV0@10.0.0.1:8388", 20000).toJson()), "proxy-out")
        val plainServer = plain.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        // Plain user info is split the same way, and its password is kept as written, not
        // Base64-decoded.
        assertEquals("2022-blake3-aes-128-gcm", plainServer.getString("method"))
        assertEquals("c2VjcmV0", plainServer.getString("password"))
    }
}
