/*
 * Picks the first reachable server endpoint from the configured local and remote entries, with
 * `preferLocal` deciding which is tried first. `select` builds that ordered list, and `isHealthy`
 * probes each candidate with an HTTP GET on its health path. A passing probe records its time per
 * origin in `lastHealthyAt`, so later checks within `availabilityCacheMs` skip the network. A
 * probe that throws, or a call to `invalidate`, drops that origin's entry so the next check probes
 * again.
 */
package pl.quameno.app.network

import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import pl.quameno.app.config.AppConfig
import pl.quameno.app.config.EndpointConfig

class EndpointSelector(
    private val config: AppConfig,
) {
    private val lastHealthyAt = mutableMapOf<String, Long>()

    fun select(): EndpointConfig? {
        // With `preferLocal` true the order is local then remote, otherwise remote then local; a
        // null entry is left out, and if both are null the result is null.
        val candidates = buildList {
            if (config.server.preferLocal) config.server.local?.let { add(it) }
            config.server.remote?.let { add(it) }
            if (!config.server.preferLocal) config.server.local?.let { add(it) }
        }
        // `firstOrNull` stops at the first healthy candidate, so later candidates are not probed.
        return candidates.firstOrNull { isHealthy(it) }
    }

    fun invalidate(endpoint: EndpointConfig) {
        lastHealthyAt.remove(endpoint.origin)
    }

    private fun isHealthy(endpoint: EndpointConfig): Boolean {
        // Skipped endpoints count as healthy without reading or writing the cache.
        if (endpoint.skipHealthCheck) return true
        val now = SystemClock.elapsedRealtime()
        // Only an endpoint that has passed a health check before may use the cached result.
        val cacheStarted = lastHealthyAt[endpoint.origin]
        // Example: `availabilityCacheMs` 30000 and a pass at 100000 give a cache hit at 120000
        // (gap 20000), but a new probe at 130000, because 30000 is not less than 30000.
        if (cacheStarted != null && now - cacheStarted < config.server.availabilityCacheMs) return true

        return try {
            val connection = URL("${endpoint.origin}${endpoint.healthPath}")
                .openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = config.server.connectionTimeoutMs.toInt()
                connection.readTimeout = config.server.readTimeoutMs.toInt()
                connection.requestMethod = "GET"
                // Reading `responseCode` sends the request with the timeouts set above; only 200
                // counts, so any other status is unhealthy.
                val healthy = connection.responseCode == HttpURLConnection.HTTP_OK
                if (healthy) {
                    lastHealthyAt[endpoint.origin] = now
                } else {
                    Log.w(TAG, "Health check ${endpoint.origin}${endpoint.healthPath} zwrócił ${connection.responseCode}")
                }
                healthy
            } finally {
                connection.disconnect()
            }
        } catch (error: Exception) {
            // Exceptions cover bad URLs, timeouts and connection errors alike.
            invalidate(endpoint)
            Log.w(TAG, "Health check ${endpoint.origin}${endpoint.healthPath} nieudany: ${error::class.simpleName}: ${error.message}")
            false
        }
    }

    private companion object {
        const val TAG = "MnowEndpointSelector"
    }
}
