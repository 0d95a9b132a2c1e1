/*
 * Opens TCP connections through a SOCKS5 proxy using the no-authentication method and a
 * domain-name CONNECT, and can wrap the tunnel in TLS that checks the certificate against the
 * destination host. On the resulting socket, writeRequest sends one HTTP/1.1 GET, and
 * readResponseHead then parses the status line and headers, leaving the input stream at the body.
 * The object holds no state, so calls share nothing beyond the socket passed between them.
 */
package unnamed

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Opens plain or TLS connections through a SOCKS5 proxy and speaks a minimal
 * HTTP/1.1 GET request / response-head exchange over them.
 */
internal object ProxyTunnelConnector {

    /** Open a TCP socket to the SOCKS5 proxy and complete the RFC 1928 no-auth handshake and CONNECT. */
    fun openSocks5Tunnel(
        proxyHost: String,
        proxyPort: Int,
        destHost: String,
        destPort: Int,
        connectTimeoutMs: Int = 5000,
        readTimeoutMs: Int = 8000
    ): Socket {
        // The connect timeout covers only reaching the proxy, while soTimeout bounds every
        // blocking read that follows, including the handshake replies.
        val socket = Socket().apply {
            connect(InetSocketAddress(proxyHost, proxyPort), connectTimeoutMs)
            soTimeout = readTimeoutMs
        }
        try {
            val out = socket.getOutputStream()
            val inp = DataInputStream(socket.getInputStream())
            // Greeting: VER=5, NMETHODS=1, METHODS=[0x00 NO AUTH]
            out.write(byteArrayOf(0x05, 0x01, 0x00))
            out.flush()
            val sel = ByteArray(2)
            inp.readFully(sel)
            // The proxy must answer version 5 with method 0; any other method, such as 0xFF for no
            // acceptable method, ends the attempt.
            if (sel[0] != 0x05.toByte() || sel[1] != 0x00.toByte()) {
                throw IOException("SOCKS5 no-auth rejected (ver=${sel[0].toInt() and 0xff}, method=${sel[1].toInt() and 0xff})")
            }
            // CONNECT request: VER=5, CMD=1, RSV=0, ATYP=3 (domain), LEN, HOST, PORT (big-endian)
            val hostBytes = destHost.toByteArray(Charsets.UTF_8)
            // The length travels in a single byte, so the UTF-8 name must be 1 to 255 bytes;
            // "example.com" sends 11.
            if (hostBytes.size !in 1..255) throw IOException("invalid SOCKS5 destination host length")
            out.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, hostBytes.size.toByte()))
            out.write(hostBytes)
            // The port is written big-endian, so 443 becomes 0x01 then 0xBB.
            out.write(byteArrayOf((destPort shr 8).toByte(), (destPort and 0xff).toByte()))
            out.flush()
            // Reply: VER REP RSV ATYP BND.ADDR(var) BND.PORT(2)
            val header = ByteArray(4)
            inp.readFully(header)
            if (header[0] != 0x05.toByte() || header[1] != 0x00.toByte()) {
                throw IOException("SOCKS5 CONNECT failed: rep=${header[1].toInt() and 0xff}")
            }
            // The bound address is read and discarded so that the next byte on the stream is the
            // destination's first byte.
            readSocksAddress(inp, header[3].toInt() and 0xff)
            return socket
        } catch (e: Exception) {
            // Any failure closes the socket before the original exception is rethrown, so a
            // half-opened tunnel is not left open.
            try { socket.close() } catch (_: Exception) {}
            throw e
        }
    }

    /**
     * Convenience wrapper: open SOCKS5 tunnel + upgrade to TLS + handshake.
     * Returns the SSLSocket ready for HTTP I/O.
     */
    fun upgradeToTls(
        proxyHost: String,
        proxyPort: Int,
        destHost: String,
        destPort: Int = 443,
        connectTimeoutMs: Int = 5000,
        readTimeoutMs: Int = 8000
    ): javax.net.ssl.SSLSocket {
        val tunnel = openSocks5Tunnel(proxyHost, proxyPort, destHost, destPort, connectTimeoutMs, readTimeoutMs)
        // With autoClose set, closing the TLS socket also closes the underlying tunnel.
        val tls = (javax.net.ssl.SSLSocketFactory.getDefault() as javax.net.ssl.SSLSocketFactory)
            .createSocket(tunnel, destHost, destPort, /* autoClose = */ true) as javax.net.ssl.SSLSocket
        // The certificate must name destHost, as an HTTPS client checks it.
        tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        tls.startHandshake()
        tls.soTimeout = readTimeoutMs
        return tls
    }

    private fun readSocksAddress(stream: DataInputStream, atyp: Int) {
        when (atyp) {
            0x01 -> stream.readFully(ByteArray(6))            // IPv4 4 + PORT 2
            0x03 -> {                                          // Domain
                // A domain reply carries a length byte, then that many name bytes and two port
                // bytes.
                val n = stream.readUnsignedByte()
                stream.readFully(ByteArray(n + 2))
            }
            0x04 -> stream.readFully(ByteArray(18))           // IPv6 16 + PORT 2
            else -> throw IOException("SOCKS5 unknown ATYP $atyp")
        }
    }

    /**
     * Reads one byte at a time, so nothing past the line is consumed. Each byte becomes one char,
     * CR is dropped and LF ends the line. Null is returned only when the stream ends before any
     * byte, and a final line without LF is still returned.
     */
    fun readLine(stream: InputStream): String? {
        val sb = StringBuilder()
        var sawAny = false
        while (true) {
            val b = stream.read()
            if (b < 0) return if (sawAny) sb.toString() else null
            if (b == '\n'.code) return sb.toString()
            if (b != '\r'.code) sb.append(b.toChar())
            sawAny = true
        }
    }

    /** Read `HTTP/x.y <status>` line + headers, leaving socket positioned at body start. */
    fun readResponseHead(inp: InputStream): HttpResponseHead {
        val statusLine = readLine(inp) ?: throw IOException("empty HTTP response")
        // For "HTTP/1.1 200 OK" the second field is "200"; a missing or non-numeric field throws.
        val parts = statusLine.trim().split(" ")
        val status = parts.getOrNull(1)?.toIntOrNull()
            ?: throw IOException("bad HTTP status line: $statusLine")
        val headers = linkedMapOf<String, String>()
        while (true) {
            val line = readLine(inp) ?: break
            if (line.isEmpty()) break
            val sep = line.indexOf(':')
            // Lines with no colon, or a colon first, are skipped rather than failing.
            if (sep <= 0) continue
            // Names are lowercased, and a repeated header keeps only its last value.
            headers[line.substring(0, sep).trim().lowercase()] = line.substring(sep + 1).trim()
        }
        return HttpResponseHead(status, headers)
    }

    data class HttpResponseHead(
        val statusCode: Int,
        val headers: Map<String, String>
    )

    fun writeRequest(
        out: OutputStream,
        host: String,
        path: String,
        extraHeaders: Map<String, String> = emptyMap()
    ) {
        val sb = StringBuilder()
        sb.append("GET $path HTTP/1.1\r\n")
        sb.append("Host: $host\r\n")
        /**
         * Asking the server to close after the response lets the caller read the body until the
         * stream ends.
         */
        sb.append("Connection: close\r\n")
        for ((k, v) in extraHeaders) {
            // Entries with blank names are skipped; values are written unchanged.
            if (k.isBlank()) continue
            sb.append(k).append(": ").append(v).append("\r\n")
        }
        sb.append("\r\n")
        out.write(sb.toString().toByteArray(Charsets.UTF_8))
        out.flush()
    }
}
