/*
 * Deployment, local preference, millisecond timeouts and availability cache time; the local and
 * remote endpoints are nullable.
 */
package pl.quameno.app.config

data class ServerConfig(
    val deployment: Deployment,
    val preferLocal: Boolean,
    val connectionTimeoutMs: Long,
    val readTimeoutMs: Long,
    val availabilityCacheMs: Long,
    val local: EndpointConfig?,
    val remote: EndpointConfig?,
)
