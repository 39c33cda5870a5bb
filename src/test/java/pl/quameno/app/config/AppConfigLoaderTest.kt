/*
 * Checks AppConfigLoader.parse against the shipped config.json from the module's assets, and
 * against variants made by editing a parsed copy of it. The with helper reparses the shipped text,
 * applies one change and serialises the result, so each variant differs from a loadable config by
 * that change alone. assertRejected passes only when parse throws a message containing the given
 * fragment.
 */
package pl.quameno.app.config

import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What config.json must meet before the app starts (AppConfigLoader.parse). */
@RunWith(RobolectricTestRunner::class)
class AppConfigLoaderTest {
    /**
     * A relative path, resolved against the test process's working directory.
     */
    private val shipped = File("src/main/assets/config.json").readText()
    /**
     * Paths without a leading slash, which parsing must turn into "/health" and "/up".
     */
    private val remote = """{"origin":"https://upload.example","healthPath":"health","uploadPath":"up"}"""

    private fun with(change: JSONObject.() -> Unit) = JSONObject(shipped).apply(change).toString()

    /**
     * Walks nested objects by key; getJSONObject throws JSONException if a key is missing.
     */
    private fun JSONObject.at(vararg path: String) = path.fold(this) { json, key -> json.getJSONObject(key) }

    private fun assertRejected(reason: String, json: String) {
        // If parse succeeds, error is null, its message reads as empty, and the assertion fails
        // showing "got null".
        val error = runCatching { AppConfigLoader.parse(json) }.exceptionOrNull()
        assertTrue("expected '$reason', got $error", error?.message.orEmpty().contains(reason))
    }

    @Test
    fun shippedConfigLoadsAndPathsJoinOriginWithOneSlash() {
        val config = AppConfigLoader.parse(shipped)
        assertEquals("test-0001", config.deviceId)
        assertEquals(EndpointConfig("http://127.0.0.1:8787", "/health", "/api/v1/map/segments"), config.server.local)
        val slashed = AppConfigLoader.parse(with {
            at("server", "local").put("origin", "http://127.0.0.1:8787/").put("healthPath", "/health/")
        }).server.local!!
        assertEquals("http://127.0.0.1:8787/health", slashed.origin + slashed.healthPath)
    }

    @Test
    fun requiredKeysTypesRangesAndSamplingRate() {
        assertRejected("buttons", with { remove("buttons") })
        assertRejected("loading", with { at("buttons").put("loading", "yes") })
        assertRejected("intervalMs", with { at("gps").put("intervalMs", 0) })
        assertRejected("mode", with { at("audio").put("mode", "  ") })
        assertRejected("deviceId", with { put("deviceId", "tablet ą") })
        assertRejected("quota", with { at("storage").put("maxSensorStorageBytes", 1_000) })
        // 4,194,305 bytes, one byte over 4 MiB, is rejected.
        assertRejected("4 MiB", with { at("storage").put("targetSegmentBytes", 4 * 1024 * 1024 + 1) })
        assertRejected("STAGING", with { at("server").put("deployment", "STAGING") })
        assertRejected("accelerometer.samplingHz", with { at("sensors", "accelerometer").put("samplingHz", 50) })
        assertRejected("wspólną samplingHz", with { at("sensors", "gyroscope").put("samplingHz", 30) })
    }

    @Test
    fun pathsAndTransportMatchDeployment() {
        // A local target given an https origin is refused.
        assertRejected("LOCAL_TEST używa HTTP", with { at("server", "local").put("origin", "https://127.0.0.1:8787") })
        assertRejected("origin", with { at("server", "local").put("origin", "http:///no-host") })
        assertRejected("healthPath", with { at("server", "local").put("healthPath", "http://other/health") })
        val production: JSONObject.() -> Unit = { at("server").put("deployment", "PRODUCTION").put("remote", JSONObject(remote)) }
        assertRejected("PRODUCTION wymaga", with {
            production()
            at("server").remove("local")
            // In production, a remote origin using http is refused even when the local endpoint
            // has been removed.
            at("server", "remote").put("origin", "http://upload.example")
        })
        // Without the local endpoint, production still parses, and the remote paths gain a leading
        // slash.
        val config = AppConfigLoader.parse(with { production(); at("server").remove("local") })
        assertEquals(EndpointConfig("https://upload.example", "/health", "/up"), config.server.remote)
    }
}
