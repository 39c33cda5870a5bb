/*
 * Obtains a session time reference from NTS servers and provides the AES-SIV routines that
 * authenticate NTS data. synchronizeAtSessionStart tries the time sources in declaration order,
 * with up to three attempts each and sleeps between them, and returns on the first attempt whose
 * samples arrive; referenceFor turns those samples into a reference. aesSivDecrypt runs counter
 * mode with the second key half, then recomputes the tag through aesSivTag and aesCmac with the
 * first half and rejects a mismatch.
 */
package pl.quameno.app.time

import java.io.IOException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Performs the small number of network attempts allowed at a session start.
 *
 * Each attempt queries one NTS server three times and chooses the median offset.
 */
internal class NtsTimeSynchronizer private constructor(
    private val client: NtsClient,
) {
    constructor() : this(NtsClient())

    /**
     * Failed attempts sleep 1 s, then 2 s, with no sleep after the third, so the calling thread
     * blocks for up to 3 s per source.
     */
    fun synchronizeAtSessionStart(): Result<SessionTimeReference> {
        val errors = mutableListOf<String>()
        TimeSource.entries.forEach { source ->
            repeat(ATTEMPTS_PER_SOURCE) { attempt ->
                runCatching { client.samples(source, SAMPLES_PER_ATTEMPT, MAX_RTT_MS) }
                    .onSuccess { samples -> return Result.success(referenceFor(source, samples)) }
                    .onFailure { errors += "${source.host}: ${it.message ?: "unknown error"}" }
                if (attempt < ATTEMPTS_PER_SOURCE - 1) Thread.sleep(RETRY_DELAYS_MS[attempt])
            }
        }
        // Reached only when every attempt of every source failed; errors then lists each failure
        // in order.
        return Result.failure(IOException("No secure NTS time source available: ${errors.joinToString("; ")}"))
    }

    internal fun referenceFor(source: TimeSource, samples: List<SyncSample>): SessionTimeReference {
        require(samples.size == SAMPLES_PER_ATTEMPT)
        // Offsets 40, 10, 25 sort to 10, 25, 40, and index 3 / 2 = 1 picks 25.
        val medianOffset = samples.map { it.offsetMs }.sorted()[samples.size / 2]
        val receiptSample = samples.last()
        val maxOffsetSpread = samples.maxOf { kotlin.math.abs(it.offsetMs - medianOffset) }
        // With that median the spread is 15 ms, so a last round trip of 60 ms makes the
        // uncertainty max(30, 15) = 30 ms; the UTC value is pinned to the last sample's receipt
        // instant.
        return SessionTimeReference(
            utcAtAnchorMs = receiptSample.wallAtReceiptMs + medianOffset,
            anchorElapsedRealtimeNs = receiptSample.elapsedAtReceiptNs,
            source = source,
            roundTripMs = samples.maxOf { it.roundTripMs },
            uncertaintyMs = maxOf(receiptSample.roundTripMs / 2, maxOffsetSpread),
        )
    }

    private companion object {
        const val ATTEMPTS_PER_SOURCE = 3
        const val SAMPLES_PER_ATTEMPT = 3
        const val MAX_RTT_MS = 500L
        val RETRY_DELAYS_MS = longArrayOf(1_000, 2_000)
    }
}

/**
 * Builds the S2V synthetic IV: CMAC of a zero block, then for each associated-data item double and
 * XOR in its CMAC, then fold in the plaintext and CMAC the result.
 */
internal fun aesSivTag(key: ByteArray, associatedData: List<ByteArray>, plaintext: ByteArray): ByteArray {
    require(key.size == 32) { "Invalid AES-SIV key" }
    val macKey = key.copyOfRange(0, 16)
    var d = aesCmac(macKey, ByteArray(AES_SIV_BLOCK_SIZE))
    associatedData.forEach { ad -> d = xor(doubleBlock(d), aesCmac(macKey, ad)) }
    val finalBlock = if (plaintext.size >= AES_SIV_BLOCK_SIZE) {
        plaintext.copyOf().also { block ->
            val start = block.size - AES_SIV_BLOCK_SIZE
            repeat(AES_SIV_BLOCK_SIZE) { i -> block[start + i] = (block[start + i].toInt() xor d[i].toInt()).toByte() }
        }
    } else {
        // A 5-byte plaintext fills bytes 0..4, gets 0x80 at index 5 and zeros after, and is XORed
        // with the doubled d.
        val padded = ByteArray(AES_SIV_BLOCK_SIZE)
        plaintext.copyInto(padded)
        padded[plaintext.size] = 0x80.toByte()
        xor(doubleBlock(d), padded)
    }
    return aesCmac(macKey, finalBlock)
}

internal fun aesSivDecrypt(key: ByteArray, associatedData: List<ByteArray>, ciphertext: ByteArray): ByteArray {
    require(ciphertext.size >= AES_SIV_BLOCK_SIZE) { "Truncated AES-SIV ciphertext" }
    val tag = ciphertext.copyOfRange(0, AES_SIV_BLOCK_SIZE)
    val encrypted = ciphertext.copyOfRange(AES_SIV_BLOCK_SIZE, ciphertext.size)
    // The synthetic IV with two bits cleared serves as the CTR counter.
    val iv = tag.copyOf().also {
        it[8] = (it[8].toInt() and 0x7f).toByte()
        it[12] = (it[12].toInt() and 0x7f).toByte()
    }
    val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.copyOfRange(16, 32), "AES")) }
    val plaintext = ByteArray(encrypted.size)
    // 40 encrypted bytes give offsets 0, 16 and 32, and the last pass uses only 8 keystream bytes.
    for (offset in encrypted.indices step AES_SIV_BLOCK_SIZE) {
        val keystream = cipher.doFinal(iv)
        repeat(minOf(AES_SIV_BLOCK_SIZE, encrypted.size - offset)) { i ->
            plaintext[offset + i] = (encrypted[offset + i].toInt() xor keystream[i].toInt()).toByte()
        }
        incrementCounter(iv)
    }
    // Plaintext is returned only after the recomputed tag matches; a mismatch throws
    // IllegalArgumentException.
    require(MessageDigest.isEqual(aesSivTag(key, associatedData, plaintext), tag)) {
        "NTS authentication failed"
    }
    return plaintext
}

/**
 * Big-endian increment: a byte that wraps to zero carries into the byte to its left, and an
 * all-0xFF counter wraps to all zeros.
 */
private fun incrementCounter(counter: ByteArray) {
    for (index in counter.indices.reversed()) {
        counter[index] = (counter[index] + 1).toByte()
        if (counter[index] != 0.toByte()) return
    }
}

/**
 * Adds 3 and clears the low two bits, so 5 gives 8 and 8 stays 8.
 */
internal fun paddedLength(length: Int): Int = (length + 3) and -4

private fun aesCmac(key: ByteArray, message: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/ECB/NoPadding")
    val k1 = doubleBlock(aesBlock(cipher, key, ByteArray(AES_SIV_BLOCK_SIZE)))
    val k2 = doubleBlock(k1)
    val blocks = maxOf(1, (message.size + AES_SIV_BLOCK_SIZE - 1) / AES_SIV_BLOCK_SIZE)
    // A complete final block is masked with k1; a partial or empty one gets 0x80 after its bytes
    // and is masked with k2, e.g. 20 bytes make 2 blocks and put 0x80 at index 4.
    val last = if (message.isNotEmpty() && message.size % AES_SIV_BLOCK_SIZE == 0) {
        xor(message.copyOfRange((blocks - 1) * AES_SIV_BLOCK_SIZE, blocks * AES_SIV_BLOCK_SIZE), k1)
    } else {
        val padded = ByteArray(AES_SIV_BLOCK_SIZE)
        val start = (blocks - 1) * AES_SIV_BLOCK_SIZE
        message.copyInto(padded, 0, start, message.size)
        padded[message.size - start] = 0x80.toByte()
        xor(padded, k2)
    }
    var state = ByteArray(AES_SIV_BLOCK_SIZE)
    for (block in 0 until blocks - 1) {
        state = aesBlock(cipher, key, xor(state, message.copyOfRange(block * AES_SIV_BLOCK_SIZE, (block + 1) * AES_SIV_BLOCK_SIZE)))
    }
    return aesBlock(cipher, key, xor(state, last))
}

private fun aesBlock(cipher: Cipher, key: ByteArray, block: ByteArray): ByteArray {
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
    return cipher.doFinal(block)
}

/**
 * Shifts the block left one bit and, if the top bit fell out, XORs 0x87 into the last byte, the
 * GF(2^128) doubling that CMAC uses.
 */
private fun doubleBlock(block: ByteArray): ByteArray {
    val result = ByteArray(block.size)
    var carry = 0
    for (index in block.indices.reversed()) {
        val value = block[index].toInt() and 0xff
        result[index] = ((value shl 1) or carry).toByte()
        carry = value ushr 7
    }
    if (carry != 0) result[result.lastIndex] = (result.last().toInt() xor 0x87).toByte()
    return result
}

private fun xor(first: ByteArray, second: ByteArray): ByteArray {
    require(first.size == second.size)
    return ByteArray(first.size) { index -> (first[index].toInt() xor second[index].toInt()).toByte() }
}

private const val AES_SIV_BLOCK_SIZE = 16
