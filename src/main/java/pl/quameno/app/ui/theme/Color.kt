/*
 * Defines the app's palette as top-level, fully opaque Compose colors. Theme.kt maps a subset of
 * them into the Material 3 light and dark color schemes.
 */
package pl.quameno.app.ui.theme

import androidx.compose.ui.graphics.Color

val navy = Color(0xFF082B4F)

val navy2 = Color(0xFF061F3B)

val ink = Color(0xFF10263F)

val muted = Color(0xFF627487)

val teal = Color(0xFF079B9A)

val tealDark = Color(0xFF087C80)

val orange = Color(0xFFFF5A00)

val orangeCta = Color(0xFFD24700)

val green = Color(0xFF1F9D74)

val red = Color(0xFFD84A4A)

val paper = Color(0xFFF4F8FB)

val white = Color(0xFFFFFFFF)

val line = Color(0xFFDCE7EE)

val lineStrong = Color(0xFFC8D7E1)

/**
 * The state colors and the success and container colors below are not mapped into either color
 * scheme in Theme.kt, so they must be referenced by name.
 */
val stateLoading = Color(0xFF086BE0)

val stateDriving = Color(0xFF079D40)

val stateWaiting = Color(0xFFD27A00)

val stateUnloading = Color(0xFF7730B8)

val success = Color(0xFF068F40)

val successContainer = Color(0xFFDCF6E6)

val errorContainer = Color(0xFFFDE4E4)
