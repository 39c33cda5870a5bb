/*
 * Tests EndpointSelector against a ScriptedServer, which answers each GET with the code set in its
 * health map for that path, or 200 when the path is unset. Each test builds the selector from
 * config.json and replaces only preferLocal, local and remote. It then reads the server's recorded
 * requests to prove which health checks were made. One test walks the order of candidates and the
 * skip and failure cases, and the other steps ShadowSystemClock across the cache window of a
 * healthy result.
 */
package pl.quameno.app.network

import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import pl.quameno.app.AppTestKit
import pl.quameno.app.config.EndpointConfig

/** Endpoint choice: order by preferLocal, health checks, skipHealthCheck and the health cache. */
@RunWith(RobolectricTestRunner::class)
class EndpointSelectorTest {
    private val server = ScriptedServer()
    /**
     * Both endpoints share the server's origin, so their health checks are told apart only by
     * path, and the server records them as GET /local and GET /remote.
     */
    private val local = EndpointConfig(server.origin, "/local", "/up")
    private val remote = EndpointConfig(server.origin, "/remote", "/up")

    @After
    fun tearDown() = server.close()

    /**
     * Starts from the config whose local endpoint points at the server, and replaces only the
     * preference and both endpoints; a null endpoint removes that candidate, as the cache test
     * does with remote.
     */
    private fun selector(preferLocal: Boolean, local: EndpointConfig?, remote: EndpointConfig?) =
        server.config(AppTestKit.app).let {
            EndpointSelector(it.copy(server = it.server.copy(preferLocal = preferLocal, local = local, remote = remote)))
        }

    @Test
    fun candidatesAreTriedInOrderUntilOneIsHealthy() {
        // With every path at its default 200, the preferred endpoint wins: local when preferLocal
        // is true, remote otherwise.
        assertEquals(local, selector(true, local, remote).select())
        assertEquals(remote, selector(false, local, remote).select())

        server.health["/local"] = 503
        server.health["/remote"] = 204 // only 200 counts
        // The 503 and the 204 both fail their checks, so no candidate is healthy and select
        // returns null.
        assertNull(selector(true, local, remote).select())
        val skipped = remote.copy(healthPath = "/skipped", skipHealthCheck = true)
        // skipHealthCheck makes the endpoint selectable with no GET at all, even though local
        // still fails, so /skipped is never requested.
        assertEquals(skipped, selector(true, local, skipped).select())
        assertEquals(0, server.count("GET /skipped"))
        // An endpoint that does not answer is unhealthy; the first healthy one ends the search.
        server.health["/remote"] = 200
        server.requests.clear()
        assertEquals(remote, selector(true, EndpointConfig("http://127.0.0.1:1", "/h", "/up"), remote).select())
        assertEquals(remote, selector(false, local, remote).select())
        // Only two GETs arrive: the unreachable origin records nothing, and with preferLocal false
        // remote is checked first and answers 200, so local is never checked.
        assertEquals(listOf("GET /remote", "GET /remote"), server.requests)
    }

    @Test
    fun healthyResultIsCachedForAvailabilityCacheMsOrUntilInvalidated() {
        val selector = selector(true, local, null) // availabilityCacheMs is 30000 in config.json
        // A second select inside the cache window reuses the healthy result, so /local sees a
        // single GET.
        selector.select()
        selector.select()
        assertEquals(1, server.count("GET /local"))
        // At 29 999 ms after the first check the result is still fresh, so no new GET is made.
        ShadowSystemClock.advanceBy(Duration.ofMillis(29_999))
        selector.select()
        assertEquals(1, server.count("GET /local"))
        // One more millisecond brings the age to 30 000 ms, and the next select checks again,
        // which makes two GETs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        selector.select()
        assertEquals(2, server.count("GET /local"))

        // invalidate drops the cached result at once, so this select checks again, gets 500 and
        // returns null: the third GET.
        selector.invalidate(local)
        server.health["/local"] = 500
        assertNull(selector.select())
        assertEquals(3, server.count("GET /local"))
    }
}
