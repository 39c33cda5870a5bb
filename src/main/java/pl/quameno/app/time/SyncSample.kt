package pl.quameno.app.time

/**
 * SyncSample is one completed NTP request/response exchange, already reduced
 * to its UTC offset and round-trip figure. Pure data container — no Android
 * types.
 *
 * [wallAtReceiptMs] and [elapsedAtReceiptNs] are the wall clock
 * ([System.currentTimeMillis]) and monotonic ([android.os.SystemClock.elapsedRealtimeNanos])
 * readings taken at the moment the response landed.
 */
data class SyncSample(
    val offsetMs: Long,
    val roundTripMs: Long,
    val wallAtReceiptMs: Long,
    val elapsedAtReceiptNs: Long,
)
