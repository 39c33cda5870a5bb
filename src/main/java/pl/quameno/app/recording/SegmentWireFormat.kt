/*
 * Serializes recording data into a versioned, big-endian binary segment through DataOutputStream.
 * Each builder (sensor, GPS, orientation, state events, calibration) checks its input with
 * require, which throws IllegalArgumentException, and returns a Block tagged with its stream type.
 * encodeSegment then writes a header and frames each block as a type byte, a payload length and
 * the payload bytes, in the order of the given list. Unsigned 32-bit fields go through
 * writeUInt32, which checks the range before writing the low 32 bits.
 */
package pl.quameno.app.recording

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlin.math.roundToLong
import pl.quameno.app.calibration.SENSOR_TYPE_ACCELEROMETER
import pl.quameno.app.calibration.SENSOR_TYPE_GYROSCOPE

object SegmentWireFormat {
    const val VERSION = 5
    const val SENSOR_STREAM = 1
    const val GPS_STREAM = 2
    const val ORIENTATION_STREAM = 3
    const val STATE_EVENTS = 4
    const val STATE_EVENTS_V2 = 5
    const val CALIBRATION = 6
    const val EMIT_STATE_EVENTS_V2 = true
    const val EMIT_CALIBRATION = true
    /**
     * Sentinel 32767 is written when the battery temperature is null; calibration accepts real
     * temperatures only below it, so a reader can never mistake one for the sentinel.
     */
    const val TEMPERATURE_UNAVAILABLE = Short.MAX_VALUE.toInt()
    const val MAX_CALIBRATION_RECORDS = 2
    /**
     * Truncation is by chars; at up to 3 modified-UTF-8 bytes per char, 255 chars stay far below
     * the 65535-byte limit of writeUTF.
     */
    const val MAX_CALIBRATION_FINGERPRINT_CHARS = 255
    private const val nanosecondsPerMillisecond = 1_000_000L
    private const val nanosecondsPerMicrosecond = 1_000L
    /**
     * Upper bound 2^32-1 for every field written as uint32 and for the segment sequence number.
     */
    private const val maxUInt32 = 4_294_967_295L
    /**
     * Degrees are scaled by 1e7 into a signed Int, e.g. 52.2297 becomes 522297000; the largest
     * value, 180 * 1e7 = 1.8e9, still fits below Int.MAX_VALUE.
     */
    private const val latitudeLongitudeScale = 10_000_000.0

    data class Block(val type: Int, val payload: ByteArray)

    @Throws(IOException::class)
    fun encodeSegment(
        batchId: String,
        sessionId: String,
        sequenceNumber: Long,
        deviceId: String,
        blocks: List<Block>,
    ): ByteArray {
        /**
         * Zero is rejected; values above Int.MAX_VALUE survive toInt as their unsigned bit
         * pattern, e.g. 3_000_000_000 is written as the four bytes of that uint32.
         */
        require(sequenceNumber in 1..maxUInt32) { "sequenceNumber V5 musi mieścić się w uint32" }
        require(blocks.size <= 65535) { "Za dużo bloków V5" }
        val bytes = ByteArrayOutputStream()
        /**
         * use closes and flushes the DataOutputStream; closing a ByteArrayOutputStream has no
         * effect, so toByteArray still works afterwards.
         */
        DataOutputStream(bytes).use { output ->
            output.writeByte(VERSION)
            // Header layout: version byte, uint32 sequence, three writeUTF strings (each a 2-byte
            // length plus modified UTF-8) and a uint16 block count.
            output.writeInt(sequenceNumber.toInt())
            // writeUTF throws UTFDataFormatException, an IOException, if an encoded string exceeds
            // 65535 bytes.
            output.writeUTF(batchId)
            output.writeUTF(sessionId)
            output.writeUTF(deviceId)
            // writeShort keeps the low 16 bits, so a count of up to 65535 reads back correctly as
            // unsigned.
            output.writeShort(blocks.size)
            blocks.forEach { block ->
                require(block.type in 0..255) { "Nieprawidłowy typ bloku" }
                output.writeByte(block.type)
                output.writeInt(block.payload.size)
                output.write(block.payload)
            }
        }
        return bytes.toByteArray()
    }

    @Throws(IOException::class)
    fun sensorStream(samples: List<SensorSample>): Block {
        require(samples.isNotEmpty() && samples.size <= 65535) { "Nieprawidłowa liczba próbek sensora" }
        val first = samples.first()
        // Type and accuracy are written once in the block header from the first sample, which is
        // why every sample must match it.
        require(first.sensorType in setOf(SENSOR_TYPE_ACCELEROMETER, SENSOR_TYPE_GYROSCOPE)) { "Nieobsługiwany sensorType V5" }
        require(first.accuracy in 0..3) { "Nieprawidłowa accuracy V5" }
        require(samples.all { it.sensorType == first.sensorType && it.accuracy == first.accuracy }) {
            "Niejednorodny SENSOR_STREAM"
        }
        val firstDeliveryLatencyNs = deliveryLatencyNs(first)
        // The latency is truncated to whole milliseconds, e.g. wallClockMs 10_000 with a 3_500_000
        // ns latency gives 9_997.
        val firstMeasuredAtMs = first.wallClockMs - (firstDeliveryLatencyNs / nanosecondsPerMillisecond)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeByte(first.sensorType)
            output.writeByte(first.accuracy)
            output.writeShort(samples.size)
            output.writeLong(first.sensorTimestampNs)
            output.writeLong(firstMeasuredAtMs)
            // The stream header is 20 bytes (two bytes, a short, two longs); each sample then
            // takes 20 bytes: two uint32 values and three floats.
            var previousNs = first.sensorTimestampNs
            samples.forEachIndexed { index, sample ->
                // Timestamps are delta-encoded against the previous sample and must strictly increase.
                val deltaNs = if (index == 0) 0L else sample.sensorTimestampNs - previousNs
                // The first sample always has delta 0; later deltas must be at least 1 ns and at
                // most about 4.29 s, e.g. 1_000_000_000 then 1_020_000_000 gives 20_000_000.
                require(deltaNs in 0..maxUInt32 && (index == 0 || deltaNs > 0)) {
                    "deltaSensorNs nie mieści się w uint32"
                }
                output.writeUInt32(deltaNs)
                // Latency is stored in microseconds with truncation, e.g. 3_500_999 ns becomes
                // 3_500; deliveryLatencyNs has already checked that this fits in uint32.
                output.writeUInt32(deliveryLatencyNs(sample) / nanosecondsPerMicrosecond)
                require(sample.x.isFinite() && sample.y.isFinite() && sample.z.isFinite()) {
                    "Wartości sensora muszą być skończone"
                }
                output.writeFloat(sample.x)
                output.writeFloat(sample.y)
                output.writeFloat(sample.z)
                previousNs = sample.sensorTimestampNs
            }
        }
        return Block(SENSOR_STREAM, bytes.toByteArray())
    }

    @Throws(IOException::class)
    fun gpsStream(samples: List<GpsSample>): Block {
        require(samples.isNotEmpty() && samples.size <= 65535) { "Nieprawidłowa liczba próbek GPS" }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeShort(samples.size)
            samples.forEach { sample ->
                require(sample.latitude.isFinite() && sample.latitude in -90.0..90.0) {
                    "Nieprawidłowa latitude"
                }
                require(sample.longitude.isFinite() && sample.longitude in -180.0..180.0) {
                    "Nieprawidłowa longitude"
                }
                output.writeLong(sample.wallClockMs)
                // The range checks above keep the rounded value within Int, so toInt does not
                // wrap.
                output.writeInt((sample.latitude * latitudeLongitudeScale).roundToLong().toInt())
                output.writeInt((sample.longitude * latitudeLongitudeScale).roundToLong().toInt())
                // Presence bitmask for the optional fields that follow.
                var flags = 0
                // Bits 0, 1 and 2 mark altitude, speed and bearing; the floats follow in that same
                // order, e.g. altitude and bearing alone give 0b0101 and two floats.
                sample.altitudeMeters?.let { flags = flags or 0b0001 }
                sample.speedMetersPerSecond?.let { flags = flags or 0b0010 }
                sample.bearingDegrees?.let { flags = flags or 0b0100 }
                output.writeByte(flags)
                sample.altitudeMeters?.also {
                    // A require without a message still throws IllegalArgumentException, here
                    // after the flags byte was already written to the discarded buffer.
                    require(it.isFinite())
                    output.writeFloat(it.toFloat())
                }
                sample.speedMetersPerSecond?.also {
                    require(it.isFinite() && it >= 0f)
                    output.writeFloat(it)
                }
                sample.bearingDegrees?.also {
                    // Both ends are allowed, so 0 and 360 are each valid bearings.
                    require(it.isFinite() && it in 0f..360f)
                    output.writeFloat(it)
                }
            }
        }
        return Block(GPS_STREAM, bytes.toByteArray())
    }

    @Throws(IOException::class)
    fun orientationStream(samples: List<OrientationSample>): Block {
        require(samples.isNotEmpty() && samples.size <= 65535) { "Nieprawidłowa liczba próbek orientacji" }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeShort(samples.size)
            samples.forEach { sample ->
                require(sample.yawDegrees.isFinite() && sample.pitchDegrees.isFinite() && sample.rollDegrees.isFinite()) {
                    "Orientacja musi być skończona"
                }
                output.writeLong(sample.wallClockMs)
                output.writeFloat(sample.yawDegrees)
                output.writeFloat(sample.pitchDegrees)
                output.writeFloat(sample.rollDegrees)
            }
        }
        return Block(ORIENTATION_STREAM, bytes.toByteArray())
    }

    @Throws(IOException::class)
    fun stateEvents(events: List<StateEvent>): Block {
        require(events.isNotEmpty() && events.size <= 65535) { "Nieprawidłowa liczba STATE_EVENTS" }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeShort(events.size)
            events.forEach {
                output.writeLong(it.wallClockMs)
                // The state goes out as its enum ordinal, so reordering the enum constants changes
                // the values on the wire.
                output.writeByte(it.state.ordinal)
            }
        }
        return Block(STATE_EVENTS, bytes.toByteArray())
    }

    @Throws(IOException::class)
    fun stateEventsV2(events: List<StateEvent>): Block {
        require(events.isNotEmpty() && events.size <= 65535) { "Nieprawidłowa liczba STATE_EVENTS_V2" }
        // All counters are checked before any byte is written, unlike the per-sample checks in the
        // other builders.
        events.forEach {
            require(it.stateChangeCounter in 1..maxUInt32) { "Nieprawidłowy licznik zmian stanu" }
        }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeShort(events.size)
            events.forEach {
                output.writeLong(it.wallClockMs)
                output.writeByte(it.state.ordinal)
                output.writeUInt32(it.stateChangeCounter)
            }
        }
        return Block(STATE_EVENTS_V2, bytes.toByteArray())
    }

    @Throws(IOException::class)
    fun calibration(records: List<CalibrationRecord>): Block {
        require(records.isNotEmpty() && records.size <= MAX_CALIBRATION_RECORDS) { "Nieprawidłowa liczba rekordów CALIBRATION" }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeByte(records.size)
            records.forEach { record ->
                require(record.kind in CalibrationRecord.KIND_SIX_AXIS..CalibrationRecord.KIND_DAILY) { "Nieprawidłowy rodzaj kalibracji" }
                require(record.algorithmVersion in 0..65535) { "algorithmVersion nie mieści się w uint16" }
                output.writeByte(record.kind)
                output.writeByte(record.flags())
                output.writeLong(record.calibratedAtMs)
                output.writeShort(record.algorithmVersion)
                // Counts above the uint32 maximum are clamped rather than rejected; a negative
                // count is not clamped and fails in writeUInt32.
                output.writeUInt32(record.accelerometerSampleCount.coerceAtMost(maxUInt32))
                output.writeUInt32(record.gyroscopeSampleCount.coerceAtMost(maxUInt32))
                // Six vectors in this fixed order, each as x, y, z floats, give 72 bytes per
                // record.
                listOf(
                    record.accelerometerBias,
                    record.accelerometerScale,
                    record.accelerometerMean,
                    record.gyroscopeBias,
                    record.accelerometerNoise,
                    record.gyroscopeNoise,
                ).forEach { vector ->
                    output.writeFloat(vector.x.toFloat())
                    output.writeFloat(vector.y.toFloat())
                    output.writeFloat(vector.z.toFloat())
                }
                // A missing tilt is written as NaN rather than flagged.
                output.writeFloat(record.tiltFromBaselineDegrees?.toFloat() ?: Float.NaN)
                output.writeFloat(record.tiltFromPreviousDegrees?.toFloat() ?: Float.NaN)
                val temperature = record.batteryTemperatureDeciCelsius
                // The allowed range is -32768..32766, leaving 32767 for the sentinel.
                require(temperature == null || temperature in Short.MIN_VALUE until TEMPERATURE_UNAVAILABLE) {
                    "Nieprawidłowa temperatura"
                }
                output.writeShort(temperature ?: TEMPERATURE_UNAVAILABLE)
                output.writeUTF(record.sensorFingerprint.take(MAX_CALIBRATION_FINGERPRINT_CHARS))
            }
        }
        return Block(CALIBRATION, bytes.toByteArray())
    }

    /**
     * Latency is the time from the sensor timestamp to elapsedRealtime, both in nanoseconds; it is
     * checked in microseconds because that is the unit stored.
     */
    private fun deliveryLatencyNs(sample: SensorSample): Long {
        val delta = sample.elapsedRealtimeNs - sample.sensorTimestampNs
        require(delta >= 0) { "elapsedRealtimeNs nie może poprzedzać sensorTimestampNs" }
        require(delta / nanosecondsPerMicrosecond <= maxUInt32) { "deliveryLatencyUs nie mieści się w uint32" }
        return delta
    }

    @Throws(IOException::class)
    private fun DataOutputStream.writeUInt32(value: Long) {
        require(value in 0..maxUInt32) { "Wartość nie mieści się w uint32" }
        writeInt(value.toInt())
    }
}
