package pl.quameno.app.time

/**
 * SessionTimeReference answers "what is UTC *now*" questions in monotonic
 * terms, without re-consulting the wall clock after the session anchor is set.
 * Pure arithmetic — no Android types.
 *
 * `utcAtAnchorMs` is the UTC estimate at the anchor, `anchorElapsedRealtimeNs`
 * the [android.os.SystemClock.elapsedRealtimeNanos] reading taken at that same
 * instant. After that, a monotonic reading `t` maps to
 * `utcAtAnchorMs + (t - anchorElapsedRealtimeNs) / NANOSECONDS_PER_MILLISECOND`.
 */
data class SessionTimeReference(
    val utcAtAnchorMs: Long,
    val anchorElapsedRealtimeNs: Long,
    val source: TimeSource,
    val roundTripMs: Long,
    val uncertaintyMs: Long,
) {
    /**
     * The UTC instant a monotonic [elapsedRealtimeNs] reading denotes. Never
     * consults the wall clock at call time.
     */
    fun utcAt(elapsedRealtimeNs: Long): Long =
        utcAtAnchorMs + (elapsedRealtimeNs - anchorElapsedRealtimeNs) / NANOSECONDS_PER_MILLISECOND

    private companion object {
        /**
         * Division truncates toward zero, dropping sub-millisecond remainders: 2_500_000 ns after
         * the anchor adds 2 ms, and 1_500_000 ns before it subtracts only 1 ms.
         */
        const val NANOSECONDS_PER_MILLISECOND = 1_000_000L
    }
}
