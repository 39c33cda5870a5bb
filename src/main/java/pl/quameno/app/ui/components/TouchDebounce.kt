package pl.quameno.app.ui.components

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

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

/** Returns a no-arg lambda that runs [action] only when [TouchDebounce] accepts the touch. */
fun debounced(action: () -> Unit): () -> Unit = {
    if (TouchDebounce.tryAccept()) action()
}

/** Returns a one-arg lambda that runs [action] only when [TouchDebounce] accepts the touch. */
fun <T> debouncedValue(action: (T) -> Unit): (T) -> Unit = { value ->
    if (TouchDebounce.tryAccept()) action(value)
}

/**
 * Opens a new screen's post-reveal touch grace window whenever [key] changes.
 */
@Composable
fun MarkScreenShown(key: Any) = remember(key) { TouchDebounce.screenShown() }
