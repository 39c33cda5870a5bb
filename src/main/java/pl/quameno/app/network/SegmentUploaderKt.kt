@file:JvmName("SegmentUploaderKt")

package pl.quameno.app.network

import pl.quameno.app.config.EndpointConfig

/**
 * The two parts are joined directly, so exactly one of them must supply the slash.
 */
fun EndpointConfig.uploadUrl(): String =
    "$origin$uploadPath"
