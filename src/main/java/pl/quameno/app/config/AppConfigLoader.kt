/*
 * Turns the bundled config.json asset into an AppConfig and stops at the first missing, mistyped
 * or inconsistent setting. load reads the asset text and hands it to parse. parse fetches all
 * seven section objects first, then builds each section value through small JSONObject extension
 * readers that type-check, trim and range-check one key at a time. Cross-field rules follow the
 * section they concern: matching sensor rates, then segment size against the quota and the 4 MiB
 * cap, and last the endpoint schemes for the chosen deployment. Errors come as
 * IllegalStateException from the readers, IllegalArgumentException from require and enum lookup,
 * or a JSON parsing exception for malformed text.
 */
package pl.quameno.app.config

import android.content.res.AssetManager
import org.json.JSONObject
import pl.quameno.app.recording.SUPPORTED_SAMPLING_HZ
import java.net.URI

object AppConfigLoader {
    fun load(assetManager: AssetManager): AppConfig {
        // Reads the whole asset as text; use closes the reader even when reading fails, and a
        // missing asset surfaces as an IOException from AssetManager.open.
        val json = assetManager.open("config.json").bufferedReader().use { it.readText() }
        return parse(json)
    }

    internal fun parse(json: String): AppConfig {
        // Malformed JSON or a root that is not an object fails here, before any field is
        // inspected.
        val root = JSONObject(json)
        val buttons = root.requiredObject("buttons")
        val sensors = root.requiredObject("sensors")
        val gps = root.requiredObject("gps")
        val orientation = root.requiredObject("orientation")
        val audio = root.requiredObject("audio")
        val storage = root.requiredObject("storage")
        val server = root.requiredObject("server")
        // deviceId is read only after every section exists, so a missing section is reported
        // before a bad identifier.
        val deviceId = root.requiredAsciiIdentifier("deviceId")

        val buttonConfig = ButtonConfig(
            loading = buttons.requiredBoolean("loading"),
            driving = buttons.requiredBoolean("driving"),
            waiting = buttons.requiredBoolean("waiting"),
            unloading = buttons.requiredBoolean("unloading"),
        )
        val sensorConfig = SensorConfig(
            accelerometer = sensors.requiredSensor("accelerometer"),
            gyroscope = sensors.requiredSensor("gyroscope"),
        )
        // Checked regardless of each sensor's enabled flag, so two different rates that each pass
        // the supported-set check are still rejected here.
        require(sensorConfig.accelerometer.samplingHz == sensorConfig.gyroscope.samplingHz) {
            "Nieprawidłowa konfiguracja: akcelerometr i żyroskop muszą mieć wspólną samplingHz"
        }
        val gpsConfig = GpsConfig(
            enabled = gps.requiredBoolean("enabled"),
            intervalMs = gps.requiredPositiveLong("intervalMs"),
        )
        val orientationConfig = OrientationConfig(
            enabled = orientation.requiredBoolean("enabled"),
            intervalMs = orientation.requiredPositiveLong("intervalMs"),
        )
        val audioConfig = AudioConfig(
            enabled = audio.requiredBoolean("enabled"),
            intervalSeconds = audio.requiredPositiveLong("intervalSeconds"),
            durationSeconds = audio.requiredPositiveLong("durationSeconds"),
            mode = audio.requiredString("mode"),
        )
        val storageConfig = StorageConfig(
            maxSensorStorageBytes = storage.requiredPositiveLong("maxSensorStorageBytes"),
            reserveFreeSpaceBytes = storage.requiredPositiveLong("reserveFreeSpaceBytes"),
            targetSegmentBytes = storage.requiredPositiveLong("targetSegmentBytes"),
            maxSegmentDurationMs = storage.requiredPositiveLong("maxSegmentDurationMs"),
        )
        // A single segment must fit inside the total sensor storage quota; equal values are
        // allowed.
        require(storageConfig.targetSegmentBytes <= storageConfig.maxSensorStorageBytes) {
            "Nieprawidłowa konfiguracja: targetSegmentBytes przekracza quota"
        }
        // Both limits apply together: a 5,000,000-byte target passes a 10,000,000-byte quota but
        // fails here, since 4 MiB is 4,194,304 bytes.
        require(storageConfig.targetSegmentBytes <= MAX_SEGMENT_BYTES) {
            "Nieprawidłowa konfiguracja: targetSegmentBytes przekracza limit API 4 MiB"
        }
        val serverConfig = ServerConfig(
            deployment = Deployment.valueOf(server.requiredString("deployment")),
            preferLocal = server.requiredBoolean("preferLocal"),
            connectionTimeoutMs = server.requiredPositiveLong("connectionTimeoutMs"),
            readTimeoutMs = server.requiredPositiveLong("readTimeoutMs"),
            availabilityCacheMs = server.requiredPositiveLong("availabilityCacheMs"),
            local = server.optionalEndpoint("local"),
            remote = server.optionalEndpoint("remote"),
        )
        // Runs after every field is parsed, so a type error in any section is reported before the
        // scheme rules.
        validateTransport(serverConfig)
        return AppConfig(
            deviceId = deviceId,
            buttons = buttonConfig,
            sensors = sensorConfig,
            gps = gpsConfig,
            orientation = orientationConfig,
            audio = audioConfig,
            storage = storageConfig,
            server = serverConfig,
        )
    }

    private fun JSONObject.requiredSensor(name: String): SensorSettings {
        val sensor = requiredObject(name)
        // samplingHz is validated before the other sensor keys are read, so an unsupported rate is
        // reported even if enabled or sendRaw is missing.
        val samplingHz = sensor.requiredPositiveInt("samplingHz")
        // Positive integers outside SUPPORTED_SAMPLING_HZ fail here with IllegalArgumentException;
        // zero, negative or non-integer values have already failed in requiredPositiveInt.
        require(samplingHz in SUPPORTED_SAMPLING_HZ) {
            "Nieprawidłowa konfiguracja: $name.samplingHz musi mieć wartość 10, 30, 60 albo 120"
        }
        return SensorSettings(
            enabled = sensor.requiredBoolean("enabled"),
            samplingHz = samplingHz,
            sendRaw = sensor.requiredBoolean("sendRaw"),
            aggregate = sensor.requiredBoolean("aggregate"),
        )
    }

    private fun JSONObject.optionalEndpoint(name: String): EndpointConfig? {
        // A key that is missing or explicitly JSON null yields null, but a present non-object
        // value such as a string still fails in requiredObject.
        if (!has(name) || isNull(name)) return null
        val endpoint = requiredObject(name)
        return EndpointConfig(
            origin = endpoint.requiredString("origin").trimEnd('/'),
            healthPath = endpoint.requiredPath("healthPath"),
            uploadPath = endpoint.requiredPath("uploadPath"),
        )
    }

    private fun JSONObject.requiredPath(name: String): String {
        val value = requiredString(name)
        // Rejects full URLs so a path cannot carry its own scheme or host.
        require("://" !in value) { "Nieprawidłowa ścieżka serwera $name: $value" }
        // Normalises to one leading slash and none trailing: " api/upload/ " is trimmed to
        // "api/upload/", then becomes "/api/upload"; a lone "/" stays "/".
        return "/" + value.trim('/')
    }

    private fun JSONObject.requiredObject(name: String): JSONObject {
        // opt returns null for a missing key, so a missing key and a value of any other type both
        // reach invalid.
        return opt(name) as? JSONObject ?: invalid(name, "")
    }

    private fun JSONObject.requiredString(name: String): String {
        // Non-string values, including numbers and booleans, are rejected rather than converted;
        // surrounding whitespace is stripped and a blank string counts as missing.
        val value = (opt(name) as? String)?.trim()?.takeIf { it.isNotEmpty() }
        return value ?: invalid(name, "musi być niepustym tekstem")
    }

    private fun JSONObject.requiredAsciiIdentifier(name: String): String {
        val value = requiredString(name)
        // 0x21..0x7E is printable ASCII without the space, so "dev 1" or any non-ASCII letter
        // fails, while "dev-1" passes.
        require(value.all { character -> character.code in 0x21..0x7E }) {
            "Nieprawidłowa konfiguracja: $name musi zawierać wyłącznie drukowalne znaki ASCII"
        }
        return value
    }

    private fun JSONObject.requiredBoolean(name: String): Boolean {
        // Only a real JSON boolean is accepted; the string "true" or the number 1 fails.
        return opt(name) as? Boolean ?: invalid(name, "musi być wartością true albo false")
    }

    private fun JSONObject.requiredPositiveLong(name: String): Long {
        // org.json yields Int for small numbers and Long for larger ones, so both are accepted;
        // fractional numbers and quoted digits fail.
        val value = when (val raw = opt(name)) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> invalid(name, "musi być dodatnią liczbą całkowitą")
        }
        // Zero and negatives fail with the same message as a wrong type, e.g. an intervalMs of 0.
        return value.takeIf { it > 0 } ?: invalid(name, "musi być dodatnią liczbą całkowitą")
    }

    private fun JSONObject.requiredPositiveInt(name: String): Int {
        // Unlike requiredPositiveLong, a value too large for Int is refused here, since it arrives
        // as Long.
        val value = opt(name) as? Int ?: invalid(name, "musi być dodatnią liczbą całkowitą")
        return value.takeIf { it > 0 } ?: invalid(name, "musi być dodatnią liczbą całkowitą")
    }

    private fun invalid(name: String, requirement: String): Nothing {
        // Every reader reports failure through this exception, naming the key but not the section
        // it belongs to.
        throw IllegalStateException("Nieprawidłowa konfiguracja: $name $requirement")
    }

    // LOCAL_TEST talks plain HTTP to a local endpoint only; PRODUCTION needs a remote HTTPS endpoint.
    private fun validateTransport(server: ServerConfig) {
        when (server.deployment) {
            Deployment.LOCAL_TEST -> {
                // The null check comes first so the scheme call below only runs on a present
                // endpoint.
                require(server.local != null) { "LOCAL_TEST wymaga lokalnego endpointu" }
                require(server.local.validateTransportScheme() == "http") {
                    "LOCAL_TEST używa HTTP do lokalnego endpointu"
                }
                require(server.remote == null) { "LOCAL_TEST nie może zawierać zdalnego endpointu" }
            }
            Deployment.PRODUCTION -> {
                require(server.local == null) { "PRODUCTION nie może zawierać lokalnego endpointu HTTP" }
                // A missing remote makes the left side null, which never equals "https", so
                // absence and a plain-HTTP origin fail with the same message.
                require(server.remote?.validateTransportScheme() == "https") {
                    "PRODUCTION wymaga zdalnego endpointu HTTPS"
                }
            }
        }
    }

    private fun EndpointConfig.validateTransportScheme(): String {
        return try {
            val uri = URI(origin)
            // A host-less origin such as "localhost:8080" parses with scheme "localhost" and no
            // host, so it is caught here instead of passing as a scheme.
            require(uri.host != null) { "brak hosta" }
            uri.scheme?.lowercase() ?: error("brak schematu")
        } catch (error: Exception) {
            // Parse errors and both checks above, thrown as different exception types, are all
            // rewrapped as IllegalArgumentException naming the origin, with the original as cause.
            throw IllegalArgumentException("Nieprawidłowy origin serwera: $origin", error)
        }
    }

    /**
     * 4 MiB, or 4,194,304 bytes, held as a Long.
     */
    private const val MAX_SEGMENT_BYTES = 4 * 1024 * 1024L
}
