/*
 * Tests NtsClient's NTS steps: the AES-SIV helpers directly, and the private steps that read an
 * NTS-KE reply, build an NTP request and check a reply, through reflection. Records and NTP
 * extension fields are assembled by hand with DataOutputStream, which writes big-endian. The
 * request built by one step is the input for checking a forged server reply, so both sides share
 * one unique identifier and one origin timestamp.
 */
package pl.quameno.app.time

import java.io.*
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.*
import org.junit.Test

/** NTS: AES-SIV, NTS-KE records, the NTP request and the checks binding a response to it. */
class NtsRulesTest {
    /**
     * Two distinct fixed keys, so a reply signed with the client-to-server key can be told from
     * one signed with the other.
     */
    private val c2s = ByteArray(32) { (it + 1).toByte() }
    private val s2c = ByteArray(32) { (it + 33).toByte() }

    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Calls one of NtsClient's private steps, rethrowing what it threw. */
    private fun call(name: String, vararg args: Any): Any = try {
        // Each call makes a new NtsClient and needs exactly one declared method of that name;
        // single() fails on overloads.
        NtsClient::class.java.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(NtsClient(), *args)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    /**
     * Reads a Kotlin property through its generated getter, which also works for private nested
     * types.
     */
    private fun Any.get(name: String) = javaClass.getDeclaredMethod("get$name").apply { isAccessible = true }.invoke(this)
    private fun bytes(write: DataOutputStream.() -> Unit) = ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()
    /**
     * An NTS-KE record: 16-bit type, 16-bit value length, then the value.
     */
    private fun record(type: Int, vararg value: Byte) = bytes { writeShort(type); writeShort(value.size); write(value) }
    /**
     * An NTP extension field, whose length counts its own 4-byte header.
     */
    private fun ext(type: Int, value: ByteArray) = bytes { writeShort(type); writeShort(4 + value.size); write(value) }
    /**
     * Turns Unix ms into an NTP timestamp: seconds moved to the NTP base, then the millisecond
     * part as a 32-bit fraction, so 500 ms gives 2^31.
     */
    private fun ntp(ms: Long) = bytes { writeInt((ms / 1000 + 2_208_988_800L).toInt()); writeInt(((ms % 1000 shl 32) / 1000).toInt()) }

    @Test fun aesSivMatchesRfc5297AndRejectsTampering() {
        val key = hex("fffefdfcfbfaf9f8f7f6f5f4f3f2f1f0f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff")
        val ad = listOf(hex("101112131415161718191a1b1c1d1e1f2021222324252627"))
        val plaintext = hex("112233445566778899aabbccddee")
        val output = hex("85632d07c6e8f37f950acd320a2ecc9340c02b9690c4dc04daef7f6afe5c")
        // The tag is the first 16 bytes of the output.
        assertArrayEquals(output.copyOf(16), aesSivTag(key, ad, plaintext))
        assertArrayEquals(plaintext, aesSivDecrypt(key, ad, output))
        // Changing one ciphertext byte must make decryption fail.
        output[20] = 0
        assertThrows(IllegalArgumentException::class.java) { aesSivDecrypt(key, ad, output) }
    }

    @Test fun ntsKeResponseRecordsAreParsedAndChecked() {
        fun parse(vararg records: ByteArray) = call("readNtsKeResponse", DataInputStream(records.reduce(ByteArray::plus).inputStream()))
        val protocol = record(0x8001, 0, 0)
        val aead = record(0x8004, 0, 15)
        val cookie = record(5, 1, 2)
        val end = record(0x8000)
        // Cookies are gathered in order. The non-critical unknown record 0x0123 is skipped. Record
        // 6 gives the server name and 0x8007 the port.
        val response = parse(protocol, aead, cookie, record(5, 3), record(0x0123), record(6, 0x61), record(0x8007, 0, 0x7b), end)
        assertEquals(listOf(listOf<Byte>(1, 2), listOf<Byte>(3)), (response.get("Cookies") as List<*>).map { (it as ByteArray).toList() })
        assertEquals(listOf("a", 123), listOf(response.get("Server"), response.get("Port")))
        listOf(
            arrayOf(protocol, record(0x8004, 0, 16), cookie, end), // another AEAD
            arrayOf(protocol, aead, end), // no cookie
            arrayOf(record(0x8001, 0, 1), aead, cookie, end), // not NTPv4
        ).forEach { assertThrows(IllegalArgumentException::class.java) { parse(*it) } }
        // The same type with the 0x8000 bit set is critical and fails with IOException rather than
        // IllegalArgumentException.
        assertThrows(IOException::class.java) { parse(protocol, aead, cookie, record(0x8123), end) } // unknown critical
    }

    @Test fun ntpRequestIsAuthenticatedAndResponseMustBeBoundToIt() {
        val cookie = ByteArray(100) { 7 }
        val session = Class.forName("pl.quameno.app.time.NtsClient\$NtsSession").declaredConstructors.single()
            .apply { isAccessible = true }.newInstance("127.0.0.1", 123, listOf(cookie), c2s, s2c)
        val request = call("buildNtpRequest", session, 1_700_000_000_500L)
        // The 48-byte header and the 36-byte unique identifier field come first, so the cookie
        // field starts at 84. Its length 104 is 4 plus 100. The authenticator's 40 is a 4-byte
        // header, 4 bytes of lengths, a 16-byte nonce and a 16-byte tag.
        val packet = request.get("Bytes") as ByteArray
        // The authenticator closes the request and covers all before it (the cookie among them) and its nonce.
        assertArrayEquals(byteArrayOf(2, 4, 0, 104) + cookie + byteArrayOf(4, 4, 0, 40), packet.copyOfRange(84, 192))
        // Associated data is bytes 0 to 187, the nonce is bytes 196 to 211 and the rest is the
        // tag; decrypting the empty plaintext must pass.
        aesSivDecrypt(c2s, listOf(packet.copyOf(188), packet.copyOfRange(196, 212)), packet.copyOfRange(212, packet.size))

        // Forges a server reply: first byte 0x24 and stratum 2, the request's unique id echoed
        // back, origin set to the request's transmit timestamp at bytes 40 to 47, then receive and
        // transmit times. When signed, it adds an authenticator over the body and nonce made with
        // the given key.
        fun response(id: ByteArray = request.get("UniqueId") as ByteArray, key: ByteArray = s2c, origin: ByteArray = packet.copyOfRange(40, 48), signed: Boolean = true): ByteArray {
            val body = ByteArray(48).also { it[0] = 0x24; it[1] = 2 } + ext(0x0104, id)
            (origin + ntp(1_700_000_000_250L) + ntp(1_700_000_000_750L)).copyInto(body, 24)
            val nonce = ByteArray(16) { 3 }
            return if (signed) body + ext(0x0404, byteArrayOf(0, 16, 0, 16) + nonce + aesSivTag(key, listOf(body, nonce), ByteArray(0))) else body
        }
        fun verify(payload: ByteArray) = call("authenticateResponse", payload, request, s2c)
        // Compares only the first 20 characters of the message.
        fun rejected(payload: ByteArray) = assertThrows(IllegalArgumentException::class.java) { verify(payload) }.message!!.take(20)

        val parsed = verify(response())
        assertEquals(listOf<Any>(4, 2, 1_700_000_000_250L, 1_700_000_000_750L), listOf("Mode", "Stratum", "ReceiveTimeMs", "TransmitTimeMs").map { parsed.get(it) })
        // A reply with another id, or with no authenticator, counts as no NTS reply at all.
        assertEquals("Missing NTS response", rejected(response(id = ByteArray(32))))
        assertEquals("Missing NTS response", rejected(response(signed = false)))
        assertEquals("NTP response does no", rejected(response(origin = ByteArray(8))))
        // A reply signed with the client-to-server key, or altered after signing, fails
        // authentication.
        assertEquals("NTS authentication f", rejected(response(key = c2s)))
        assertEquals("NTS authentication f", rejected(response().also { it[1] = 3 }))
        // Any field after the authenticator is refused.
        assertEquals("NTS authenticator mu", rejected(response() + ext(0x0204, ByteArray(4))))
    }
}
