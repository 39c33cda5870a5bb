@file:JvmName("TouchDebounceKt")

package pl.quameno.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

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
