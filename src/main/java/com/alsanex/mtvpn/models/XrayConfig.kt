/*
 * Builds an Xray client configuration from one proxy share link and serializes it as JSON. All
 * state lives in one map of top-level sections. Private helpers each return one nested map or
 * array fragment, and parse assembles log, DNS, a proxy outbound, a DNS outbound, a local SOCKS
 * inbound and routing from them. blockAds edits the outbound array and rule list that parse
 * stored, so parse must run first. toJson serializes the map with Moshi and toFile writes that
 * text, so a typical chain is parse, optionally blockAds, then toFile.
 */
package com.alsanex.mtvpn.models

import android.net.Uri
import android.util.Base64
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File

/**
 * Instances are mutable and the public methods return this for chaining; calling parse again
 * overwrites each section it sets.
 */
class XrayConfig {

    /**
     * Top-level sections keyed by their JSON name; values are maps, arrays or lists that Moshi can
     * serialize, and blockAds casts them back to the exact types parse stored.
     */
    private val config = HashMap<String, Any?>()

    /**
     * An outbound of protocol blackhole with response type none; blockAds adds it under the tag
     * its domain rule points at.
     */
    private fun getBlackholeOutbound(tag: String): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "protocol" to "blackhole",
            "settings" to mapOf("response" to mapOf("type" to "none"))
        )
    }

    /**
     * domains arrives as a vararg array and is stored as is, so Moshi emits it as a JSON array;
     * outboundTag has to match a tag in the outbound list.
     */
    private fun getDomainRule(outboundTag: String, vararg domains: String): Map<String, Any> {
        return mapOf("type" to "field", "domain" to domains, "outboundTag" to outboundTag, "enabled" to true)
    }

    /**
     * DNS section with a static hosts table and one DNS-over-HTTPS server; the hosts table gives
     * fixed addresses for the server's own hostname and maps youtube.com to another domain name.
     */
    private fun getCFDns(): Map<String, Any> {
        return mapOf(
            "hosts" to
                    mapOf(
                        "cloudflare-dns.com" to arrayOf(
                            "172.67.73.38",
                            "104.19.155.92",
                            "172.67.73.163",
                            "104.18.155.42",
                            "104.16.124.175",
                            "104.16.248.249",
                            "104.16.249.249",
                            "104.26.13.8"
                        ),
                        "domain:youtube.com" to arrayOf("google.com")
                    ),
            "servers" to arrayOf("https://cloudflare-dns.com/dns-query")
        )
    }

    /**
     * servers is the vararg array, so each argument becomes one entry of the JSON servers list.
     */
    private fun getDns(vararg servers: String): Map<String, Any> {
        return mapOf("servers" to servers)
    }

    /**
     * Inbound on listen and port whose settings name address, both TCP and UDP, and port 53;
     * listen defaults to loopback.
     */
    private fun getDnsInbound(
        tag: String,
        port: Int,
        address: String,
        listen: String = "127.0.0.1"
    ): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "port" to port,
            "listen" to listen,
            "settings" to mapOf(
                "address" to address, "network" to "tcp,udp", "port" to 53
            )
        )
    }

    /**
     * Without address only tag and protocol are emitted; with one, the settings name TCP, that
     * address and port 53. parse uses the address-less form.
     */
    private fun getDnsOutbound(tag: String, address: String? = null): Map<String, Any> {
        return if (address == null) {
            mapOf("tag" to tag, "protocol" to "dns")
        } else {
            mapOf(
                "tag" to tag,
                "protocol" to "dns",
                "settings" to mapOf(
                    "network" to "tcp", "address" to address, "port" to 53, "nonIPQuery" to "drop"
                )
            )
        }
    }

    private fun getFakeDns(): Map<String, Any> {
        return mapOf("poolSize" to 65535, "ipPool" to "198.18.0.0/16")
    }

    /**
     * Direct outbound with fragmentation settings. Example: tls = true with the defaults gives
     * fragment {packets: "tlshello", length: "10-20", interval: "10-20"}, while tls = false gives
     * packets "1-3" instead. A redirect key is added only when redirect is non-null.
     */
    private fun getFreedomOutbound(
        tag: String,
        length: String = "10-20",
        interval: String = "10-20",
        tls: Boolean = true,
        redirect: String? = null
    ): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "protocol" to "freedom",
            "settings" to hashMapOf<String, Any>(
                "domainStrategy" to "AsIs",
                "fragment" to when (tls) {
                    // The fragment map is built mutable so length and interval can be added, then
                    // copied to a read-only map with toMap.
                    true -> hashMapOf("packets" to "tlshello")
                    else -> hashMapOf("packets" to "1-3")
                }.also {
                    it["length"] = length
                    it["interval"] = interval

                }.toMap()).also {
                // settings is likewise built as a HashMap and copied with toMap after the optional
                // key is set.
                if (redirect != null)
                    it["redirect"] = redirect
            }.toMap(),
            "streamSettings" to mapOf(
                "sockopt" to hashMapOf(
                    "tcpNoDelay" to true, "tcpKeepAliveIdle" to 100
                )
            )
        )
    }

    /**
     * gRPC transport with fixed timeout and window values; user_agent appears only when given. The
     * HashMap itself is returned, not a copy.
     */
    private fun getGRPCTransport(
        serviceName: String, multiMode: Boolean = false, userAgent: String? = null
    ): Map<String, Any> {
        return hashMapOf<String, Any>(
            "serviceName" to serviceName,
            "multiMode" to multiMode,
            "idle_timeout" to 60,
            "health_check_timeout" to 20,
            "permit_without_stream" to false,
            "initial_windows_size" to 0
        ).also {
            if (userAgent != null)
                it["user_agent"] = userAgent
        }
    }

    /**
     * HTTP inbound. A null user yields auth "noauth"; a pair yields auth "password" with one user
     * entry. destOverride follows defaulted parameters, so a caller must supply listen and user
     * before any sniffing targets.
     */
    private fun getHttpInbound(
        tag: String,
        port: Int,
        listen: String = "127.0.0.1",
        user: Pair<String, String>? = null,
        vararg destOverride: String
    ): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "port" to port,
            "listen" to listen,
            "protocol" to "http",
            "settings" to hashMapOf<String, Any>("udp" to true, "allowTransparent" to false).also {
                when (user) {
                    null -> it["auth"] = "noauth"
                    else -> {
                        it["auth"] = "password"
                        it["users"] = arrayOf(mapOf("user" to user.first, "pass" to user.second))
                    }
                }
            }.toMap(),
            "sniffing" to mapOf(
                "enabled" to true, "destOverride" to destOverride, "metadataOnly" to false
            )
        )
    }

    /**
     * HTTP outbound with one server; credentials and a headers map are added only when given.
     * Header pairs go into one HashMap, so a later duplicate name overwrites an earlier one.
     */
    private fun getHttpOutbound(
        tag: String,
        address: String,
        port: Int,
        user: Pair<String, String>? = null,
        vararg headers: Pair<String, String>
    ): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "protocol" to "http",
            "settings" to hashMapOf<String, Any>(
                "servers" to arrayOf(hashMapOf<String, Any>("address" to address, "port" to port).also {
                    if (user != null) it["users"] =
                        arrayOf(mapOf("user" to user.first, "user" to user.second))
                }.toMap())
            ).also {
                if (headers.isNotEmpty()) it["headers"] = hashMapOf<String, String>().also {
                    for (header in headers) {
                        it[header.first] = header.second
                    }
                }
            }.toMap()
        )
    }

    /**
     * Request object for the TCP "http" header type, where each header value is an array of
     * strings. getParsedOutbound passes path and host from the link and keeps the user-agent
     * default.
     */
    private fun getHttpRequestObject(
        version: String = "1.1",
        method: String = "GET",
        path: Array<String> = arrayOf("/"),
        hosts: Array<String> = arrayOf(""),
        userAgents: Array<String> = arrayOf("")
    ): Map<String, Any> {
        return mapOf(
            "version" to version,
            "method" to method,
            "path" to path,
            "headers" to mapOf("Host" to hosts, "User-Agent" to userAgents),
            "Accept-Encoding" to arrayOf("gzip, deflate"),
            "Connection" to arrayOf("keep-alive"),
            "Pragma" to "no-cache"
        )
    }

    /**
     * Each extra header string is kept whole, so "Host: example" stays one string under the
     * "Header" key rather than being split into name and value.
     */
    private fun getHttpTransport(host: String, path: String, vararg headers: String): Map<String, Any> {
        return hashMapOf<String, Any>("host" to host, "path" to path).also {
            if (headers.isNotEmpty()) it["headers"] = mapOf("Header" to headers)
        }.toMap()
    }

    /**
     * Log section; only the level is a parameter, defaulting to "warning".
     */
    private fun getLog(level: String = "warning"): Map<String, Any> {
        return mapOf("access" to "", "error" to "", "loglevel" to level)
    }

    /**
     * Outbound that hands traffic to the inbound named by inboundTag.
     */
    private fun getLoopbackOutbound(tag: String, inboundTag: String): Map<String, Any> {
        return mapOf(
            "tag" to tag, "protocol" to "loopback", "settings" to mapOf("inboundTag" to inboundTag)
        )
    }

    /**
     * Multiplexing settings; every field is written, including the defaults 8 and -1.
     */
    private fun getMuxObject(
        enabled: Boolean, xudpConcurrency: Int = 8, concurrency: Int = -1, xudpProxyUDP443: String = ""
    ): Map<String, Any> {
        return mapOf(
            "enabled" to enabled,
            "xudpConcurrency" to xudpConcurrency,
            "concurrency" to concurrency,
            "xudpProxyUDP443" to xudpProxyUDP443
        )
    }

    /**
     * Turns a parsed link into an outbound map. The scheme picks the protocol builder, and queries
     * pick transport and security. The builder's result is made mutable only so that
     * streamSettings can be attached, and every branch receives it.
     */
    private fun getParsedOutbound(
        outboundTag: String, uri: Uri, queries: Map<String, String>
    ): Map<String, Any> {
        // Any scheme other than vmess, ss or trojan, including none, falls through to VLESS.
        // uri.port is -1 when the link has no port, and that value is passed on unchanged.
        return when (uri.scheme) {
            "vmess" -> {
                // The whole user info is used as the user id; security stays at the builder
                // default "auto".
                this.getVmessOutbound(outboundTag, uri.host ?: "", uri.port, uri.userInfo ?: "")
            }

            "ss" -> {
                // user info holds "method:password", in plain text or in base64
                val userInfo = uri.userInfo ?: ""
                // A colon means plain "method:password"; otherwise the text is base64-decoded, and
                // if decoding throws, the raw text is kept.
                val decoded = if (userInfo.contains(":")) userInfo
                else runCatching { String(Base64.decode(userInfo, Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault(userInfo)
                // limit = 2 splits at the first colon only, so "chacha20:pa:ss" gives method
                // "chacha20" and password "pa:ss"; with no colon the password is empty.
                val parts = decoded.split(Regex(":"), limit = 2)
                this.getShadowsocksOutbound(
                    outboundTag, uri.host ?: "", uri.port, parts[0], parts.getOrElse(1) { "" }
                )
            }

            "trojan" -> {
                this.getTrojanOutbound(
                    outboundTag, uri.host ?: "", uri.port, uri.userInfo ?: ""
                )
            }

            else -> {
                // encryption defaults to "none" and flow to empty when the query omits them.
                this.getVlessOutbound(
                    outboundTag,
                    uri.host ?: "",
                    uri.port,
                    uri.userInfo ?: "",
                    queries["encryption"] ?: "none",
                    queries["flow"] ?: ""
                )
            }
        }.toMutableMap().also {
            // network is the raw type query, or empty when absent; a type not listed below adds no
            // transport-specific map.
            val streamSettings = hashMapOf<String, Any>("network" to (queries["type"] ?: ""))
            when (queries["type"]) {
                "grpc" -> {
                    // mode=multi turns multi mode on; any other value, or none, leaves it off.
                    streamSettings["grpcSettings"] = this.getGRPCTransport(
                        queries["serviceName"] ?: "", queries["mode"] == "multi"
                    )
                }

                "http" -> {
                    // A host query is passed as one "Host: <value>" header string; the transport
                    // host is always the link's host.
                    streamSettings["httpSettings"] = when (queries["host"]) {
                        null -> this.getHttpTransport(uri.host ?: "", queries["path"] ?: "/")
                        else -> this.getHttpTransport(
                            uri.host ?: "", queries["path"] ?: "/", "Host: ${queries["host"]}"
                        )
                    }
                }

                "kcp" -> {
                    // Arguments follow getmKCPTransport's parameter order: seed, header type, mtu
                    // 1350, tti 50, uplink 12, downlink 100, no congestion, then read and write
                    // buffers of 2.
                    streamSettings["kcpSettings"] = this.getmKCPTransport(
                        queries["seed"] ?: "", queries["headerType"] ?: "none", 1350, 50, 12, 100, false, 2, 2
                    )
                }

                "quic" -> {
                    streamSettings["quicSettings"] = this.getQUICTransport(
                        queries["quicSecurity"] ?: "none",
                        queries["key"] ?: "",
                        queries["headerType"] ?: "none"
                    )
                }

                "tcp" -> {
                    // Only headerType=http builds a request object; every other value gives header
                    // type "none" with no request.
                    streamSettings["tcpSettings"] = when (queries["headerType"]) {
                        "http" -> this.getTCPTransport(
                            "http", this.getHttpRequestObject(
                                "1.1", "GET", arrayOf(queries["path"] ?: "/"), arrayOf(queries["host"] ?: "")
                            )
                        )

                        else -> this.getTCPTransport()
                    }
                }

                "ws" -> {
                    // A missing path becomes "/" and a missing host an empty Host header.
                    streamSettings["wsSettings"] = this.getWebsocketTransport(
                        queries["path"] ?: "/", queries["host"] ?: ""
                    )
                }
            }
            // Only the exact value "tls" adds TLS settings; any other security value, or none, is
            // written as "none".
            when (queries["security"]) {
                "tls" -> {
                    streamSettings["security"] = "tls"
                    // The server name comes from sni, falling back to the link host. alpn is split
                    // on commas, so "h2,http/1.1" gives two entries and a missing alpn gives an
                    // empty array. allowInsecure is set to false here.
                    streamSettings["tlsSettings"] = this.getTLSObject(
                        queries["sni"] ?: uri.host ?: "",
                        (queries["alpn"]?.split(Regex(",")) ?: listOf()).toTypedArray(),
                        queries["fp"] ?: "",
                        false
                    )
                }

                else -> streamSettings["security"] = "none"
            }
            // The mutable builder is copied, so the outbound holds a read-only map.
            it["streamSettings"] = streamSettings.toMap()
        }
    }

    /**
     * QUIC transport; the three values default to "none", empty and "none".
     */
    private fun getQUICTransport(
        security: String = "none", key: String = "", type: String = "none"
    ): Map<String, Any> {
        return mapOf("security" to security, "key" to key, "header" to mapOf("type" to type))
    }

    /**
     * Rules are kept in an ArrayList so blockAds can insert at the front later. With
     * dnsOutboundTag set, a port-53 rule comes first, then each pair adds one rule sending that
     * inbound tag to that outbound tag, in argument order.
     */
    private fun getRouting(
        domainStrategy: String = "AsIs", dnsOutboundTag: String? = null, vararg tagRules: Pair<String, String>
    ): Map<String, Any> {
        return mapOf(
            "domainStrategy" to domainStrategy,
            "rules" to arrayListOf<Map<String, Any>>().also {
                if (dnsOutboundTag != null) it.add(
                    mapOf(
                        "type" to "field", "port" to "53", "outboundTag" to dnsOutboundTag, "enabled" to true
                    )
                )
                for (tag in tagRules) {
                    it.add(
                        mapOf(
                            "type" to "field", "inboundTag" to arrayOf(tag.first), "outboundTag" to tag.second, "enabled" to true
                        )
                    )
                }
            }
        )
    }

    /**
     * Shadowsocks outbound with one server, with UDP over TCP switched on at version 2.
     */
    private fun getShadowsocksOutbound(
        tag: String, address: String, port: Int, method: String, password: String
    ): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "protocol" to "shadowsocks",
            "settings" to mapOf(
                "servers" to arrayOf(
                    mapOf(
                        "email" to "t@t.tt",
                        "address" to address,
                        "port" to port,
                        "method" to method,
                        "password" to password,
                        "uot" to true,
                        "UoTVersion" to 2,
                        "level" to 0
                    )
                )
            )
        )
    }

    /**
     * SOCKS inbound built the same way as getHttpInbound: a null user means noauth, a pair means
     * password auth, and sniffing targets come last as a vararg.
     */
    private fun getSocksInbound(
        tag: String,
        port: Int,
        listen: String = "127.0.0.1",
        user: Pair<String, String>? = null,
        vararg destOverride: String
    ): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "port" to port,
            "listen" to listen,
            "protocol" to "socks",
            "settings" to hashMapOf<String, Any>("udp" to true, "allowTransparent" to false).also {
                when (user) {
                    null -> it["auth"] = "noauth"
                    else -> {
                        it["auth"] = "password"
                        it["users"] = arrayOf(mapOf("user" to user.first, "pass" to user.second))
                    }
                }
            }.toMap(),
            "sniffing" to mapOf(
                "enabled" to true, "destOverride" to destOverride, "metadataOnly" to false
            )
        )
    }

    /**
     * SOCKS outbound with one server; a users entry at level 0 is added only for non-null
     * credentials.
     */
    private fun getSocksOutbound(
        tag: String, address: String, port: Int, user: Pair<String, String>? = null
    ): Map<String, Any> {
        return mapOf(
                "tag" to tag,
                "protocol" to "socks",
                "settings" to hashMapOf("servers" to arrayOf(hashMapOf<String, Any>("address" to address, "port" to port).also { map ->
                    if (user != null) map["users"] = arrayOf(mapOf("user" to user.first, "pass" to user.second, "level" to 0))
                }.toMap())))
    }

    /**
     * The request map is attached only when type is not "none" and a request is given, so a
     * request passed with the default type is dropped.
     */
    private fun getTCPTransport(
        type: String = "none", request: Map<String, Any>? = null
    ): Map<String, Any> {
        return hashMapOf<String, Any>("header" to mapOf("type" to type)).also {
            if (type != "none" && request != null) it["request"] = request
        }
    }

    /**
     * TLS settings; by default alpn offers h2 then http/1.1 and allowInsecure is true, while
     * getParsedOutbound passes false.
     */
    private fun getTLSObject(
        serverName: String,
        alpn: Array<String> = arrayOf("h2", "http/1.1"),
        fingerprint: String = "",
        insecure: Boolean = true
    ): Map<String, Any> {
        return mapOf(
            "allowInsecure" to insecure,
            "serverName" to serverName,
            "alpn" to alpn,
            "fingerprint" to fingerprint
        )
    }

    /**
     * Trojan outbound with one server whose password comes from the link's user info.
     */
    private fun getTrojanOutbound(
        tag: String, address: String, port: Int, password: String, email: String = "t@t.tt"
    ): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "protocol" to "trojan",
            "settings" to mapOf(
                "servers" to arrayOf(
                    mapOf(
                        "address" to address,
                        "port" to port,
                        "password" to password,
                        "email" to email,
                        "level" to 0
                    )
                )
            )
        )
    }

    /**
     * User entry with alterId fixed at 0 and security defaulting to "auto".
     */
    private fun getUserObject(
        id: String, security: String = "auto", encryption: String = "none", email: String = "t@t.tt"
    ): Map<String, Any> {
        return mapOf(
            "id" to id,
            "alterId" to 0,
            "email" to email,
            "security" to security,
            "encryption" to encryption
        )
    }

    /**
     * VLESS outbound with one vnext server holding one user at level 0.
     */
    private fun getVlessOutbound(
        tag: String,
        address: String,
        port: Int,
        userId: String,
        userEncryption: String,
        userFlow: String
    ): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "protocol" to "vless",
            "settings" to mapOf(
                "vnext" to arrayOf(
                    mapOf(
                        "address" to address,
                        "port" to port,
                        "users" to arrayOf(
                            mapOf(
                                "id" to userId,
                                "encryption" to userEncryption,
                                "flow" to userFlow,
                                "level" to 0
                            )
                        )
                    )
                )
            )
        )
    }

    /**
     * VMess outbound with one vnext server holding one user at level 0.
     */
    private fun getVmessOutbound(
        tag: String, address: String, port: Int, userId: String, userSecurity: String = "auto"
    ): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "protocol" to "vmess",
            "settings" to mapOf(
                "vnext" to arrayOf(
                    mapOf(
                        "address" to address,
                        "port" to port,
                        "users" to arrayOf(
                            mapOf(
                                "id" to userId,
                                "security" to userSecurity,
                                "level" to 0,
                                "experiments" to "0"
                            )
                        )
                    )
                )
            )
        )
    }

    /**
     * Websocket transport; host is always written as a Host header, even when empty.
     */
    private fun getWebsocketTransport(path: String = "/", host: String = ""): Map<String, Any> {
        return mapOf(
            "path" to path, "headers" to mapOf("Host" to host)
        )
    }

    /**
     * WireGuard outbound with one peer. address follows the defaulted mtu, so a caller has to pass
     * mtu before listing any interface addresses.
     */
    private fun getWireguardOutbound(
        tag: String,
        privateKey: String,
        peerEndpoint: String,
        peerPublicKey: String,
        mtu: Int = 1420,
        vararg address: String
    ): Map<String, Any> {
        return mapOf(
            "tag" to tag,
            "protocol" to "wireguard",
            "secretKey" to privateKey,
            "address" to address,
            "peers" to arrayOf(
                hashMapOf(
                    "endpoint" to peerEndpoint,
                    "publicKey" to peerPublicKey
                )
            ),
            "mtu" to mtu,
            "reserved" to arrayOf(1, 2, 3),
            "domainStrategy" to "ForceIP"
        )
    }

    /**
     * mKCP transport; every field is written, and the header type is nested under header.
     */
    private fun getmKCPTransport(
        seed: String,
        type: String = "none",
        mtu: Int = 1350,
        tti: Int = 20,
        uplinkCapacity: Int = 5,
        downlinkCapacity: Int = 20,
        congestion: Boolean = false,
        readBufferSize: Int = 1,
        writeBufferSize: Int = 1
    ): Map<String, Any> {
        return mapOf(
            "mtu" to mtu,
            "tti" to tti,
            "uplinkCapacity" to uplinkCapacity,
            "downlinkCapacity" to downlinkCapacity,
            "congestion" to congestion,
            "readBufferSize" to readBufferSize,
            "writeBufferSize" to writeBufferSize,
            "seed" to seed,
            "header" to mapOf("type" to type)
        )
    }

    fun parse(url: String, port: Int): XrayConfig {
        val uri = Uri.parse(url)
        config["log"] = this.getLog()
        config["dns"] = this.getCFDns()
        // query string "k1=v1&k2=v2" into a map; a value may hold "=", and a key alone gets ""
        val queries = hashMapOf<String, String>()
        // With no query string, queries stays empty and every lookup falls back to its default. A
        // later duplicate key replaces an earlier one.
        uri.query?.split("&")?.forEach {
            val parts = it.split("=", limit = 2)
            queries[parts[0]] = parts.getOrElse(1) { "" }
        }
        // These tags are the ones the routing rules below name, so they must be changed together.
        val proxyOutbound = getParsedOutbound("proxy-out", uri, queries)
        val dnsOutbound = getDnsOutbound("dns-out")
        // dns-out is listed first and proxy-out second; blockAds appends after them.
        config["outbounds"] = arrayOf(dnsOutbound, proxyOutbound)
        // No authentication; sniffing uses fakedns as its only destOverride target.
        config["inbounds"] = arrayOf(this.getSocksInbound("proxy-in", port, "127.0.0.1", null, "fakedns"))
        // Produces two rules: port 53 to dns-out, then proxy-in to proxy-out.
        config["routing"] = this.getRouting("AsIs", "dns-out", Pair("proxy-in", "proxy-out"))
        return this
    }

    /** Sends the ads domains of the geosite asset to a blackhole outbound, ahead of the other rules. */
    @Suppress("UNCHECKED_CAST")
    fun blockAds(): XrayConfig {
        // Relies on parse having stored an Array and an ArrayList, so before parse the casts
        // throw. Adding to an array builds a new one, which is why the field is reassigned. Each
        // call adds another outbound and another rule.
        config["outbounds"] = (config["outbounds"] as Array<Map<String, Any>>) + getBlackholeOutbound("block-out")
        ((config["routing"] as Map<String, Any>)["rules"] as ArrayList<Map<String, Any>>)
            .add(0, getDomainRule("block-out", "geosite:category-ads-all"))
        return this
    }

    /**
     * Writes the JSON text to dest, replacing any existing content; missing parent directories are
     * not created and make the write throw.
     */
    fun toFile(dest: String) {
        File(dest).writeText(this.toJson())
    }

    /**
     * Builds a new Moshi instance on each call and serializes the whole map with tab indentation,
     * with nested maps and arrays becoming JSON objects and arrays.
     */
    fun toJson(): String {
        return Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter(Map::class.java).indent("\t").toJson(config)
    }
}
