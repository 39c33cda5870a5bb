/*
 * Checks the bytes that SegmentWireFormat produces for a V5 segment, and how SegmentWriter splits,
 * seals and finalizes segments. The encoding test decodes each block with DataInputStream and
 * compares it field by field. The writer tests drive a real SegmentWriter through write(), then
 * read the sealed segments and their rows back through RecordingTestKit. Each test starts from
 * RecordingTestKit.deviceReady.
 */
package pl.quameno.app.recording

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.quameno.app.AppTestKit.app
import pl.quameno.app.RecordingTestKit
import pl.quameno.app.WorkState

/** The V5 layout SegmentWireFormat writes, and SegmentWriter's rollover, calibration and finalizing rules. */
@RunWith(RobolectricTestRunner::class)
class SegmentRulesTest {
    private val zero = Vector3(0.0, 0.0, 0.0)
    /**
     * The encoding test writes this record directly, and the writer's calibration supplier returns
     * it for every segment that carries a calibration block.
     */
    private val calibration = CalibrationRecord(2, 1_700_000_000_000, 3, true, false, false, true, false, 600, 0,
        zero, zero, zero, zero, zero, zero, 1.5, null, null, "acc")

    @Before fun setUp() = RecordingTestKit.deviceReady()

    @Test fun segmentEncodesToTheV5Layout() {
        val first = SensorSample(4, 1_000_000_000, 1_002_500_000, 1_000, 2, 0.1f, 0.2f, 0.3f)
        val second = first.copy(sensorTimestampNs = 1_010_000_000, elapsedRealtimeNs = 1_011_000_000)
        // 0xFFFF_FFFF is the largest unsigned 32-bit value, so reading it back whole shows the
        // sequence is not taken as a signed number.
        val segment = RecordingTestKit.Segment(emptyMap(), SegmentWireFormat.encodeSegment("batch", "session", 0xFFFF_FFFFL, "device", listOf(
            SegmentWireFormat.sensorStream(listOf(first, second)),
            SegmentWireFormat.gpsStream(listOf(GpsSample(0, 5_000, 52.2297, -21.0122, 110.0, null, 90f))),
            SegmentWireFormat.stateEventsV2(listOf(StateEvent("e", 6_000, WorkState.UNLOADING, 0xFFFF_FFFFL))),
            SegmentWireFormat.calibration(listOf(calibration)),
        )))
        // The header keeps the sequence, the three ids in order and one type per block: 1 for
        // sensor, 2 for GPS, 5 for state events and 6 for calibration.
        assertEquals(listOf<Any>(0xFFFF_FFFFL, listOf("batch", "session", "device"), listOf(1, 2, 5, 6)), listOf(segment.sequence, segment.ids, segment.types))
        // Each block's payload gets its own stream. In the sensor block the latency is 1 002 500
        // 000 − 1 000 000 000 ns = 2.5 ms, so the first measured time is 1 000 − 2 = 998 ms and
        // the latency field is 2 500 µs; the second sample's delta is 10 000 000 ns and its 1 ms
        // latency reads as 1 000.
        val (sensor, gps, states, record) = segment.blocks.map { java.io.DataInputStream(it.second.inputStream()) }
        // Type, accuracy, count, first timestamp, first measured time (wall clock less the whole ms of latency);
        // then per sample the timestamp delta, latency in µs and x y z.
        assertEquals(listOf<Any>(4, 2, 2, 1_000_000_000L, 998L, 0, 2_500, 0.1f, 0.2f, 0.3f, 10_000_000, 1_000),
            sensor.run { listOf(readUnsignedByte(), readUnsignedByte(), readUnsignedShort(), readLong(), readLong(), readInt(), readInt(), readFloat(), readFloat(), readFloat(), readInt(), readInt()) })
        // Count, time, lat/lon in 1e-7 degrees, flags for the altitude and bearing that follow.
        assertEquals(listOf<Any>(1, 5_000L, 522_297_000, -210_122_000, 0b101, 110f, 90f, -1),
            gps.run { listOf(readUnsignedShort(), readLong(), readInt(), readInt(), readUnsignedByte(), readFloat(), readFloat(), read()) })
        // One event at 6 000 ms with state byte 3 for UNLOADING; its 0xFFFF_FFFF field takes four
        // bytes and reads back as -1 through the signed readInt.
        assertEquals(listOf<Any>(1, 6_000L, 3, -1), states.run { listOf(readUnsignedShort(), readLong(), readUnsignedByte(), readInt()) })
        // Count, kind, flags (unreliable, charging), time, version; the missing temperature is Short.MAX_VALUE.
        assertEquals(listOf<Any>(1, 2, 9, 1_700_000_000_000L, 3), record.run { listOf(readUnsignedByte(), readUnsignedByte(), readUnsignedByte(), readLong(), readUnsignedShort()) })
        // The skip passes the fields between the version and the temperature, so only the
        // temperature and the trailing name are read.
        assertEquals(listOf<Any>(Short.MAX_VALUE, "acc"), record.run { skipBytes(8 + 72 + 8); listOf(readShort(), readUTF()) })
    }

    /**
     * Runs one SegmentWriter to the end: start, the given offers, then stop, with only the target
     * segment size overridden. The finalize callback collects each batch id with its state event
     * ids.
     */
    private fun write(sessionId: String, targetBytes: Long, endOfSession: Boolean, offers: SegmentWriter.() -> Unit): List<Pair<String, List<String>>> {
        val finalized = CopyOnWriteArrayList<Pair<String, List<String>>>()
        val config = app.currentConfig().let { it.copy(storage = it.storage.copy(targetSegmentBytes = targetBytes)) }
        SegmentWriter(app, config, sessionId, app.segmentStore, {}, { batch, ids -> finalized += batch to ids }, { listOf(calibration) })
            .apply { start(); offers(); stop(endOfSession) }
        return finalized
    }

    private fun orientation(wallClockMs: Long) = OrientationSample(0, wallClockMs, 3, 1f, 2f, 3f)

    @Test fun writerClosesByTimeFinalizesStateEventsAndCarriesCalibrationFirstAndLast() {
        // A 1 MiB target is far more than these records need, so only the 60 s rule can close the
        // first segment.
        val finalized = write("timed", 1_048_576, endOfSession = true) {
            offer(StateEvent("e1", 1_000, WorkState.LOADING, 1))
            offer(orientation(2_000))
            // e1 is offered a second time, yet it appears only once in the finalized list below.
            offer(StateEvent("e1", 1_000, WorkState.LOADING, 1))
            // 60 s after the segment's first record: added, then the segment closes.
            offer(StateEvent("e2", 61_000, WorkState.DRIVING, 2))
            offer(orientation(62_000))
        }
        val segments = RecordingTestKit.sealed("timed")
        // The first segment holds orientation, state and calibration blocks. The second, started
        // at 62 000 ms, holds orientation and calibration again because the session ended; its
        // sample_count of 1 is the single orientation record.
        assertEquals(listOf(listOf(3, 5, 6), listOf(3, 6)), segments.map { it.types })
        assertEquals(listOf("3", "1"), segments.map { it.row["sample_count"] })
        // Only the first batch finalizes state events, e1 once and then e2; the second batch
        // finalizes an empty list.
        assertEquals(listOf(segments[0].ids[0] to listOf("e1", "e2"), segments[1].ids[0] to emptyList()), finalized)
    }

    @Test fun writerRollsOverBySizeAndOnlyTheFirstSegmentCarriesCalibration() {
        // 1744 bytes are kept free for a calibration block, leaving 300 for records.
        write("sized", 1_744 + 300, endOfSession = false) { repeat(40) { offer(orientation(1_000L + it)) } }
        // With endOfSession false no closing calibration is written, so only the first segment
        // carries one.
        val segments = RecordingTestKit.sealed("sized")
        assertTrue(segments.size > 2)
        // All 40 orientation records are kept across the splits.
        assertEquals(40, segments.sumOf { it.row["sample_count"]!!.toInt() })
        segments.forEachIndexed { index, segment ->
            assertEquals(listOf<Any>(index + 1L, if (index == 0) listOf(3, 6) else listOf(3)), listOf(segment.sequence, segment.types))
            // Subtracting each calibration block with its 5 framing bytes leaves at most the 300
            // bytes the target allows for records.
            assertTrue(segment.bytes.size - segment.blocks.filter { it.first == 6 }.sumOf { 5 + it.second.size } <= 300)
        }
    }
}
