package pl.quameno.app.network

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertTrue
import pl.quameno.app.MnowApplication
import pl.quameno.app.config.AppConfig
import pl.quameno.app.config.AppConfigLoader
import pl.quameno.app.storage.SegmentStore

// Segments made as SegmentWriter makes them, and what the store holds for them.

/** Where the upload stand-in keeps what it received, one file per X-Batch-Id. */
val standInUploads = File(System.getProperty("stubs.dir") ?: "target/stubs", "uploads")

/** Writes a READY segment (row and file) and returns its file, named after the batch id. */
fun SegmentStore.readySegment(context: Context, sessionId: String = "session-1", startedAtMs: Long = 1_000L): File {
    val directory = File(context.filesDir, "sensor-segments").apply { mkdirs() }
    val writing = createWriting(sessionId, File(directory, "$startedAtMs.tmp").absolutePath, startedAtMs)
    val payload = "segment ${UUID.randomUUID()}".toByteArray()
    val file = File(directory, "${writing.batchId}.segment").apply { writeBytes(payload) }
    val sha256 = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
    markReady(writing.batchId, file.absolutePath, startedAtMs + 1, 1, file.length(), sha256)
    return file
}

val File.batchId: String get() = nameWithoutExtension

/** A work event of a fresh session, put into the segment as SegmentWriter's callback does. */
fun MnowApplication.workEventIn(segment: File) {
    val session = sessionStore.startSession()
    sessionStore.startFullRecording(session.id)
    sessionStore.recordWorkState(session.id, "LOADING", "test-0001")
    sessionStore.assignWorkEventsToSegment(segment.batchId, sessionStore.unassignedWorkEvents(session.id).map { it.eventId })
}

/** status, retry_count and next_retry_at_ms of a row, or null when it is gone. */
fun SegmentStore.row(batchId: String): Triple<String, Int, Long?>? = readableDatabase
    .rawQuery("SELECT status, retry_count, next_retry_at_ms FROM segments WHERE batch_id = ?", arrayOf(batchId))
    .use { if (it.moveToFirst()) Triple(it.getString(0), it.getInt(1), if (it.isNull(2)) null else it.getLong(2)) else null }

fun SegmentStore.status(batchId: String): String? = row(batchId)?.first

fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!condition() && System.nanoTime() < end) Thread.sleep(20)
    assertTrue("condition not met in $timeoutMs ms", condition())
}

/** Waits until the segment is acknowledged and its file is gone. */
fun SegmentStore.awaitSent(file: File) = waitFor { status(file.batchId) == "ACKNOWLEDGED" && !file.exists() }

/**
 * An endpoint on 127.0.0.1 for answers the stand-in never gives: GET answers [health] by path
 * (200 when unset), POST the next of [answers] (200 "received" when none is left).
 */
class ScriptedServer : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    val postTimesMs = CopyOnWriteArrayList<Long>()
    val health = mutableMapOf<String, Int>()
    val answers = LinkedBlockingQueue<Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestBody.readAllBytes()
            requests += "${exchange.requestMethod} ${exchange.requestURI.path}"
            val (code, body) = if (exchange.requestMethod == "GET") {
                (health[exchange.requestURI.path] ?: 200) to "{}"
            } else {
                postTimesMs += System.nanoTime() / 1_000_000
                answers.poll() ?: (200 to """{"status":"received"}""")
            }
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    val origin = "http://127.0.0.1:${server.address.port}"

    fun count(request: String) = requests.count { it == request }

    /** config.json as AppConfigLoader reads it, with its local endpoint moved here. */
    fun config(context: Context): AppConfig = AppConfigLoader.load(context.assets).let {
        it.copy(server = it.server.copy(local = it.server.local!!.copy(origin = origin)))
    }

    override fun close() = server.stop(0)
}
