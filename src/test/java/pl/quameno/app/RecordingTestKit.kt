package pl.quameno.app

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.HandlerThread
import java.io.DataInputStream
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import pl.quameno.app.AppTestKit.app

/** Device parts a recording needs under Robolectric, and a reader for the V5 segments it writes. */
object RecordingTestKit {
    val sensors: SensorManager get() = app.getSystemService(SensorManager::class.java)
    val location: LocationManager get() = app.getSystemService(LocationManager::class.java)

    /** Free space above the config's reserve, location on, accelerometer, gyroscope and rotation vector. */
    fun deviceReady() {
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        shadowOf(location).setLocationEnabled(true)
        listOf(1, 4, 11).forEach { shadowOf(sensors).addSensor(SensorBuilder.newBuilder().setType(it).build()) }
    }

    fun sense(type: Int, timestampNs: Long, vararg values: Float) = sensors.getDefaultSensor(type).let {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(it).setValues(values).setTimestamp(timestampNs).setAccuracy(3).build(), it)
    }

    /** Runs what was posted so far on the collector thread [name]. */
    fun drainThread(name: String) = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
        .filter { it.name == name && it.isAlive }.forEach { shadowOf(it.looper).idle() }

    /** A segment read by the V5 layout: header, then (type, payload) blocks. */
    class Segment(val row: Map<String, String?>, val bytes: ByteArray) {
        private val input = DataInputStream(bytes.inputStream())
        val version = input.readUnsignedByte()
        val sequence = input.readInt().toLong() and 0xFFFF_FFFFL
        val ids = List(3) { input.readUTF() } // batch, session, device
        val blocks = List(input.readUnsignedShort()) { input.readUnsignedByte() to ByteArray(input.readInt()).also(input::readFully) }
        val types = blocks.map { it.first }

        init {
            check(version == 5 && input.read() == -1)
        }

        fun payload(type: Int) = DataInputStream(blocks.single { it.first == type }.second.inputStream())
    }

    fun <T> query(store: SQLiteOpenHelper, sql: String, vararg args: String, read: (Cursor) -> T) =
        store.readableDatabase.rawQuery(sql, args).use { c -> List(c.count) { c.moveToPosition(it); read(c) } }

    /** The sealed (not WRITING) segments of [sessionId] in sequence order, read from their files or, once sent, the upload stand-in. */
    fun sealed(sessionId: String) = query(app.segmentStore, "SELECT * FROM segments WHERE session_id = ? AND status != 'WRITING' ORDER BY sequence_number", sessionId) { c ->
        c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) }
    }.map { Segment(it, runCatching { File(it["path"]!!).readBytes() }.getOrElse { _ -> File(System.getProperty("stubs.dir"), "uploads/" + it["batch_id"]).readBytes() }) }
}
