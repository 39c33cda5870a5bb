package pl.quameno.app.time

/**
 * TimeSource names one SNTP reference host; [host] is its host name.
 */
enum class TimeSource(val host: String) {
    /**
     * Declaration order fixes each constant's ordinal and its place in values().
     */
    CLOUDFLARE("time.cloudflare.com"),
    NETNOD("nts.netnod.se"),
}
