package pl.quameno.app.ui.components

import android.os.SystemClock

/**
 * TouchDebounce is the global touch guard: any accepted touch must be followed by
 * at least [INTERVAL_MS] of inaction.
 *
 * [tryAccept] returns true when a touch may take its action and, as it records
 * that acceptance, bars everything for the next [INTERVAL_MS]. A touch is also
 * ignored for the first [INTERVAL_MS] after [screenShown].
 */
object TouchDebounce {
    const val INTERVAL_MS = 500L

    // Far in the past, so the first touch is never blocked.
    private var lastAcceptedAtMs: Long = Long.MIN_VALUE / 2
    /**
     * Halved so nowMs minus this cannot overflow; Long.MIN_VALUE itself would wrap negative and
     * block every touch.
     */
    private var screenShownAtMs: Long = Long.MIN_VALUE / 2

    /** Records that a new screen just appeared, opening the post-reveal grace window. */
    fun screenShown(nowMs: Long = SystemClock.uptimeMillis()) {
        screenShownAtMs = nowMs
    }

    /**
     * Returns true and records the acceptance when [nowMs] is outside both the
     * post-acceptance window and the post-reveal window; false otherwise.
     */
    fun tryAccept(nowMs: Long = SystemClock.uptimeMillis()): Boolean {
        // Accepted at 1000, a touch at 1400 fails (400 < 500); rejections don't move the window,
        // so 1500 passes.
        if (nowMs - lastAcceptedAtMs < INTERVAL_MS || nowMs - screenShownAtMs < INTERVAL_MS) {
            return false
        }
        lastAcceptedAtMs = nowMs
        return true
    }
}
