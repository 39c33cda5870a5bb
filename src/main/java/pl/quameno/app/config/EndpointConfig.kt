/*
 * One server's origin with health and upload paths; skipHealthCheck defaults to false.
 */
package pl.quameno.app.config

data class EndpointConfig(
    val origin: String,
    val healthPath: String,
    val uploadPath: String,
    val skipHealthCheck: Boolean = false,
)
