/*
 * Obtains authenticated clock-offset samples from a Network Time Security server. samples() first
 * runs one NTS key exchange over TLS on TCP, then sends one NTP query over UDP for each requested
 * sample. The key exchange yields a session holding the NTP server and port, a list of cookies and
 * two exported keys. Each query gets a copy of that session carrying just one cookie, so no cookie
 * is sent twice. Responses are accepted only after their originate timestamp, unique identifier
 * and authenticator check out.
 */
package pl.quameno.app.time

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import org.bouncycastle.tls.TlsClientProtocol

internal class NtsClient {
    /**
     * Returns count samples, each from its own UDP exchange with a different cookie. The first
     * failing query's exception propagates and no partial list is returned. With count 0 the key
     * exchange still runs and an empty list comes back.
     */
    fun samples(source: TimeSource, count: Int, maxRttMs: Long): List<SyncSample> {
        val ntsKe = keyExchange(source.host)
        // Each sample consumes one cookie, so 3 samples need at least 3 cookies; extra cookies are
        // left unused.
        require(ntsKe.cookies.size >= count) { "NTS-KE returned too few cookies" }
        return (0 until count).map { query(ntsKe.copy(cookies = listOf(ntsKe.cookies[it])), maxRttMs) }
    }

    private fun keyExchange(host: String): NtsSession = Socket().use { socket ->
        socket.connect(InetSocketAddress(host, NTS_KE_TCP_PORT), NETWORK_TIMEOUT_MS)
        // Read timeout for the TLS handshake and the NTS-KE records; the timeout passed to
        // connect() only bounds the TCP connect.
        socket.soTimeout = NETWORK_TIMEOUT_MS
        // Fallback NTP server: the IP address this connection reached, used when the response
        // carries no server record.
        var server: String? = socket.inetAddress.hostAddress
        val tls = TlsClientProtocol(socket.getInputStream(), socket.getOutputStream())
        val client = NtsTlsClient(host)
        tls.connect(client)
        // The TLS stream stays open: the response is read from the same connection.
        val out = DataOutputStream(tls.outputStream)
        // The request asks for next protocol NTPv4 (id 0) and the AES-SIV-CMAC-256 AEAD, then ends
        // the message, with every record marked critical.
        out.writeNtsKeRecord(NTS_KE_NEXT_PROTOCOL or CRITICAL, byteArrayOf(0, 0))
        out.writeNtsKeRecord(NTS_KE_AEAD or CRITICAL, byteArrayOf(0, AEAD_AES_SIV_CMAC_256.toByte()))
        out.writeNtsKeRecord(NTS_KE_END_OF_MESSAGE or CRITICAL, ByteArray(0))
        out.flush()
        val response = readNtsKeResponse(DataInputStream(tls.inputStream))
        // One key is exported per direction while the TLS connection is still open. The client key
        // authenticates requests and the server key checks responses.
        val clientKey = client.exportKey(CLIENT_TO_SERVER)
        val serverKey = client.exportKey(SERVER_TO_CLIENT)
        tls.close()
        server = response.server ?: server
        // Without a port record the session uses the standard NTP port 123.
        NtsSession(server!!, response.port ?: NTP_PORT, response.cookies, clientKey, serverKey)
    }

    /**
     * Reads type-length-value records until end of message. Unknown records are skipped unless
     * their critical bit is set, in which case the exchange fails.
     */
    private fun readNtsKeResponse(input: DataInputStream): NtsKeResponse {
        val cookies = mutableListOf<ByteArray>()
        var aead = false
        var server: String? = null
        var port: Int? = null
        while (true) {
            val typeWithFlags = input.readUnsignedShort()
            val length = input.readUnsignedShort()
            // readFully blocks until length bytes arrive and throws EOFException if the stream
            // ends first.
            val value = ByteArray(length).also(input::readFully)
            val critical = typeWithFlags and CRITICAL != 0
            when (typeWithFlags and TYPE_MASK) {
                NTS_KE_END_OF_MESSAGE -> {
                    // End of message is accepted only once AES-SIV-CMAC-256 was chosen and at
                    // least one cookie arrived.
                    require(length == 0 && aead && cookies.isNotEmpty()) { "Invalid NTS-KE response" }
                    return NtsKeResponse(cookies, server, port)
                }
                NTS_KE_NEXT_PROTOCOL -> require(value.contentEquals(byteArrayOf(0, 0))) { "NTPv4 was not selected" }
                // A later AEAD record overrides an earlier one, so the last one decides.
                NTS_KE_AEAD -> aead = value.contentEquals(byteArrayOf(0, AEAD_AES_SIV_CMAC_256.toByte()))
                NTS_KE_NEW_COOKIE -> cookies += value
                NTS_KE_SERVER -> server = value.toString(Charsets.US_ASCII).also { require(it.isNotBlank()) }
                NTS_KE_NTP_PORT -> {
                    require(value.size == 2) { "Invalid NTP port" }
                    // The port is big-endian: bytes 0x11 0x94 give (0x11 shl 8) or 0x94 = 4500.
                    port = value.fold(0) { port, byte -> (port shl 8) or (byte.toInt() and 0xff) }
                }
                else -> if (critical) {
                    throw IOException("Unsupported critical NTS-KE record: ${typeWithFlags and TYPE_MASK}")
                }
            }
        }
    }

    /**
     * Resolves the server name and tries each address in turn; sortedBy is stable, so resolver
     * order is kept within each family. Only an IOException, such as a receive timeout, moves on
     * to the next address. Validation failures from queryAddress propagate at once.
     */
    private fun query(session: NtsSession, maxRttMs: Long): SyncSample {
        // IPv4 addresses are tried before IPv6 ones.
        val addresses = InetAddress.getAllByName(session.server).sortedBy { if (it.address.size == 4) 0 else 1 }
        var lastTimeout: IOException? = null
        addresses.forEach { address ->
            try {
                return queryAddress(session, maxRttMs, address)
            } catch (timeout: IOException) {
                lastTimeout = timeout
            }
        }
        // Reached only when every address failed with an IOException; the last one becomes the
        // cause.
        throw IOException(
            "NTS UDP query timed out for ${session.server} (${addresses.joinToString { it.hostAddress.orEmpty() }})",
            lastTimeout,
        )
    }

    /**
     * The elapsed-realtime clock times the round trip, while the wall-clock readings feed the
     * offset, so a wall-clock jump during the exchange does not change the RTT.
     */
    private fun queryAddress(session: NtsSession, maxRttMs: Long, address: InetAddress): SyncSample {
        DatagramSocket().use { socket ->
            socket.soTimeout = NETWORK_TIMEOUT_MS
            // A connected DatagramSocket only receives datagrams from this address and port.
            socket.connect(address, session.port)
            val sendElapsed = SystemClock.elapsedRealtimeNanos()
            val sendUnix = System.currentTimeMillis()
            val request = buildNtpRequest(session, sendUnix)
            socket.send(DatagramPacket(request.bytes, request.bytes.size))
            // receive() truncates datagrams longer than this 1024-byte buffer.
            val response = ByteArray(MAX_NTP_PACKET_SIZE)
            val packet = DatagramPacket(response, response.size)
            socket.receive(packet)
            val receiveElapsed = SystemClock.elapsedRealtimeNanos()
            val receiveUnix = System.currentTimeMillis()
            // Only the bytes actually received are passed on, not the whole buffer.
            val parsed = authenticateResponse(response.copyOf(packet.length), request, session.serverToClientKey)
            require(parsed.mode == NTP_SERVER_MODE && parsed.stratum in 1..15) { "Invalid NTP server response" }
            val peerDelay = parsed.transmitTimeMs - parsed.receiveTimeMs
            // Round trip minus the server's holding time: 30 ms elapsed with the server holding
            // the packet 10 ms gives 20 ms.
            val rtt = TimeUnit.NANOSECONDS.toMillis(receiveElapsed - sendElapsed) - peerDelay
            // A negative RTT or one above maxRttMs rejects the sample.
            require(rtt in 0..maxRttMs) { "NTS RTT $rtt ms exceeds $maxRttMs ms" }
            // The offset is the mean of the two one-way differences. Sent at 1000, received by the
            // server at 1150, replied at 1160 and received back at 1030 gives (150 + 130) / 2 =
            // 140 ms, so the server is 140 ms ahead.
            return SyncSample(
                ((parsed.receiveTimeMs - sendUnix) + (parsed.transmitTimeMs - receiveUnix)) / 2,
                rtt,
                receiveUnix,
                receiveElapsed,
            )
        }
    }

    /**
     * Builds the 48-byte header with the client header byte and the transmit timestamp. It appends
     * the unique identifier and first cookie extensions, then covers all of that with an AES-SIV
     * tag carried in a final authenticator extension.
     */
    private fun buildNtpRequest(session: NtsSession, sentUnixMs: Long): NtsRequest {
        val packet = ByteArray(NTP_HEADER_SIZE).apply { this[0] = NTP_CLIENT_HEADER }
        val transmitTimestamp = ntpTimestamp(sentUnixMs)
        transmitTimestamp.copyInto(packet, NTP_TRANSMIT_TIMESTAMP_OFFSET)
        // The random identifier lets authenticateResponse tie the reply to this request.
        val uniqueId = ByteArray(UNIQUE_IDENTIFIER_SIZE).also(secureRandom::nextBytes)
        val unauthenticated = ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { out ->
                out.write(packet)
                out.writeNtpExtension(NTS_UNIQUE_IDENTIFIER, uniqueId)
                // The cookie length must be a multiple of 4, or writeNtpExtension throws.
                out.writeNtpExtension(NTS_COOKIE, session.cookies.first())
            }
            bytes.toByteArray()
        }
        val nonce = ByteArray(AES_SIV_NONCE_SIZE).also(secureRandom::nextBytes)
        // Associated data is the packet so far plus the nonce, with an empty plaintext, and only
        // the tag is sent as ciphertext.
        val tag = aesSivTag(session.clientToServerKey, listOf(unauthenticated, nonce), ByteArray(0))
        val complete = ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { out ->
                out.write(unauthenticated)
                // The authenticator body holds nonce length 16 and ciphertext length 16 as two
                // big-endian shorts, then the nonce and the tag. That is 4 + 16 + 16 bytes plus
                // the 4-byte header, a 40-byte aligned extension.
                out.writeNtpExtension(
                    NTS_AUTHENTICATOR,
                    byteArrayOf(0, AES_SIV_NONCE_SIZE.toByte(), 0, AES_SIV_TAG_SIZE.toByte()) + nonce + tag,
                )
            }
            bytes.toByteArray()
        }
        // The identifier and timestamp are kept so the response can be matched against them.
        return NtsRequest(complete, uniqueId, transmitTimestamp)
    }

    /**
     * Checks the response in three steps. The originate timestamp must equal the transmit
     * timestamp that was sent. The extensions must include a matching unique identifier and end
     * with an authenticator. The authenticator then goes to AES-SIV decryption with the
     * server-to-client key.
     */
    private fun authenticateResponse(payload: ByteArray, request: NtsRequest, key: ByteArray): NtpResponse {
        require(payload.size >= NTP_HEADER_SIZE) { "Truncated NTP response" }
        require(payload.copyOfRange(NTP_ORIGINATE_TIMESTAMP_OFFSET, 32).contentEquals(request.transmitTimestamp)) {
            "NTP response does not match request"
        }
        var offset = NTP_HEADER_SIZE
        var uniqueMatches = false
        var authenticatorOffset = -1
        var responseUniqueId: ByteArray? = null
        val extensions = mutableListOf<String>()
        // Walks the extension fields after the header. Each length counts its own 4-byte header,
        // so an extension of length 36 carries 32 bytes of value.
        while (offset < payload.size) {
            require(offset + NTP_EXTENSION_HEADER_SIZE <= payload.size) { "Truncated NTP extension" }
            val type = payload.readUnsignedShort(offset)
            val length = payload.readUnsignedShort(offset + 2)
            // A length below 4 would stall the walk, and one past the end would read outside the
            // packet.
            require(
                length >= NTP_EXTENSION_HEADER_SIZE &&
                    length % NTP_EXTENSION_HEADER_SIZE == 0 &&
                    offset + length <= payload.size,
            ) { "Invalid NTP extension" }
            // Collected only for the error message below.
            extensions += "0x${type.toString(16)}:$length"
            if (type == NTS_UNIQUE_IDENTIFIER) {
                val received = payload.copyOfRange(offset + NTP_EXTENSION_HEADER_SIZE, offset + length)
                responseUniqueId = received
                uniqueMatches = received.contentEquals(request.uniqueId)
            }
            if (type == NTS_AUTHENTICATOR) {
                // The authenticator has to end the packet, because the bytes before it are what it
                // covers.
                require(offset + length == payload.size) { "NTS authenticator must be last" }
                authenticatorOffset = offset
            }
            offset += length
        }
        require(uniqueMatches && authenticatorOffset >= 0) {
            "Missing NTS response binding (" +
                "mode=${payload[0].toInt() and 7}, " +
                "stratum=${payload[1].toInt() and 0xff}, " +
                "referenceId=${payload.copyOfRange(12, 16).toString(Charsets.US_ASCII)}, " +
                "requestId=${request.uniqueId.shortFingerprint()}, " +
                "responseId=${responseUniqueId?.shortFingerprint()}, " +
                "extensions=${extensions.joinToString()})"
        }
        val authenticatorBodyOffset = authenticatorOffset + NTP_EXTENSION_HEADER_SIZE
        val nonceLength = payload.readUnsignedShort(authenticatorBodyOffset)
        val ciphertextLength = payload.readUnsignedShort(authenticatorBodyOffset + 2)
        val nonceOffset = authenticatorBodyOffset + NTP_EXTENSION_HEADER_SIZE
        // The ciphertext starts after the nonce field, whose size comes from
        // paddedLength(nonceLength).
        val ciphertextOffset = nonceOffset + paddedLength(nonceLength)
        require(
            nonceLength > 0 &&
                ciphertextLength >= AES_SIV_TAG_SIZE &&
                ciphertextOffset + paddedLength(ciphertextLength) <= payload.size,
        ) { "Unsupported NTS authenticator" }
        val nonce = payload.copyOfRange(nonceOffset, nonceOffset + nonceLength)
        val ciphertext = payload.copyOfRange(ciphertextOffset, ciphertextOffset + ciphertextLength)
        // The associated data mirrors buildNtpRequest: every byte before the authenticator
        // extension, then the nonce. The returned plaintext is not used.
        aesSivDecrypt(key, listOf(payload.copyOf(authenticatorOffset), nonce), ciphertext)
        return NtpResponse(
            payload[0].toInt() and 7,
            payload[1].toInt() and 0xff,
            ntpUnixMillis(payload, NTP_RECEIVE_TIMESTAMP_OFFSET),
            ntpUnixMillis(payload, NTP_TRANSMIT_TIMESTAMP_OFFSET),
        )
    }

    /**
     * Gives the first 6 bytes of the SHA-256 digest as 12 hex characters, short enough to compare
     * identifiers in error messages.
     */
    private fun ByteArray.shortFingerprint(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(this)
        return digest.take(6).joinToString("") { "%02x".format(it) }
    }

    /**
     * Writes a 16-bit type with flags, a 16-bit value length and then the value, big-endian.
     */
    private fun DataOutputStream.writeNtsKeRecord(type: Int, value: ByteArray) {
        writeShort(type)
        writeShort(value.size)
        write(value)
    }

    /**
     * Unlike NTS-KE records, the NTP length field includes the 4-byte header.
     */
    private fun DataOutputStream.writeNtpExtension(type: Int, value: ByteArray) {
        val length = NTP_EXTENSION_HEADER_SIZE + value.size
        require(length % NTP_EXTENSION_HEADER_SIZE == 0) { "NTP extension is not 32-bit aligned" }
        writeShort(type)
        writeShort(length)
        write(value)
    }

    /**
     * Seconds since 1900 go in the high word and the fraction of a second, in units of 2^-32, in
     * the low word. 1500 ms gives seconds 1 + 2208988800 and fraction (500 shl 32) / 1000 =
     * 0x80000000.
     */
    private fun ntpTimestamp(unixMs: Long): ByteArray {
        val result = ByteArray(8)
        val seconds = (unixMs / 1_000) + NTP_EPOCH_OFFSET_SECONDS
        val milliseconds = unixMs % 1_000
        result.writeUnsignedInt(0, seconds)
        result.writeUnsignedInt(4, (milliseconds shl 32) / 1_000)
        return result
    }

    /**
     * Inverse of ntpTimestamp, truncating to milliseconds: fraction 0x80000000 gives (0x80000000 *
     * 1000) ushr 32 = 500. The product stays below 2^42, so the Long cannot overflow.
     */
    private fun ntpUnixMillis(bytes: ByteArray, offset: Int): Long {
        val seconds = bytes.readUnsignedInt(offset)
        val fraction = bytes.readUnsignedInt(offset + 4)
        // A zero seconds field is rejected as an unset timestamp.
        require(seconds > 0) { "Missing NTP timestamp" }
        return ((seconds - NTP_EPOCH_OFFSET_SECONDS) * 1_000) + ((fraction * 1_000) ushr 32)
    }

    /**
     * Big-endian unsigned 16-bit read; masking with 0xff stops negative bytes from sign-extending.
     */
    private fun ByteArray.readUnsignedShort(offset: Int) =
        ((this[offset].toInt() and 0xff) shl 8) or (this[offset + 1].toInt() and 0xff)

    /**
     * Big-endian unsigned 32-bit read into a Long, so values above Int.MAX_VALUE stay positive.
     */
    private fun ByteArray.readUnsignedInt(offset: Int) =
        (0 until 4).fold(0L) { value, i -> (value shl 8) or (this[offset + i].toLong() and 0xff) }

    private fun ByteArray.writeUnsignedInt(offset: Int, value: Long) {
        // Stores the low 32 bits of value big-endian; higher bits are dropped.
        for (i in 0 until 4) this[offset + i] = (value ushr ((3 - i) * 8)).toByte()
    }

    /**
     * The AEAD choice is checked during parsing, so only cookies, server and port are kept.
     */
    private data class NtsKeResponse(val cookies: List<ByteArray>, val server: String?, val port: Int?)
    private data class NtsSession(
        val server: String,
        val port: Int,
        val cookies: List<ByteArray>,
        val clientToServerKey: ByteArray,
        val serverToClientKey: ByteArray,
    )

    private data class NtsRequest(val bytes: ByteArray, val uniqueId: ByteArray, val transmitTimestamp: ByteArray)
    private data class NtpResponse(val mode: Int, val stratum: Int, val receiveTimeMs: Long, val transmitTimeMs: Long)

    private companion object {
        const val NTS_KE_TCP_PORT = 4_460
        const val NETWORK_TIMEOUT_MS = 2_000
        const val NTS_KE_END_OF_MESSAGE = 0
        const val NTS_KE_NEXT_PROTOCOL = 1
        const val NTS_KE_AEAD = 4
        const val NTS_KE_NEW_COOKIE = 5
        const val NTS_KE_SERVER = 6
        const val NTS_KE_NTP_PORT = 7
        /**
         * The high bit of a record type marks it critical; the low 15 bits are the type compared
         * in readNtsKeResponse.
         */
        const val TYPE_MASK = 0x7fff
        const val CRITICAL = 0x8000
        const val AEAD_AES_SIV_CMAC_256 = 15
        const val NTP_PORT = 123
        const val NTP_HEADER_SIZE = 48
        const val NTP_CLIENT_HEADER = 0x23.toByte()
        const val NTP_EXTENSION_HEADER_SIZE = 4
        const val MAX_NTP_PACKET_SIZE = 1_024
        const val UNIQUE_IDENTIFIER_SIZE = 32
        const val NTS_UNIQUE_IDENTIFIER = 0x0104
        const val NTS_COOKIE = 0x0204
        const val NTS_AUTHENTICATOR = 0x0404
        const val NTP_SERVER_MODE = 4
        const val NTP_ORIGINATE_TIMESTAMP_OFFSET = 24
        const val NTP_RECEIVE_TIMESTAMP_OFFSET = 32
        const val NTP_TRANSMIT_TIMESTAMP_OFFSET = 40
        const val NTP_EPOCH_OFFSET_SECONDS = 2_208_988_800L
        const val CLIENT_TO_SERVER = 0
        const val SERVER_TO_CLIENT = 1
        const val AES_SIV_TAG_SIZE = 16
        const val AES_SIV_NONCE_SIZE = 16
        /**
         * One shared SecureRandom supplies every unique identifier and nonce.
         */
        val secureRandom = SecureRandom()
    }
}
