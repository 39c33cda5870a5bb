@file:Suppress("DEPRECATION")

package pl.quameno.app.settings

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.quameno.app.R

/**
 * Okno skanowania kodu QR z linkiem rejestracyjnym.
 *
 * Shows the camera preview and decodes QR codes from its NV21 frames off the main thread. Each
 * decoded text goes to [onScanned] on the main thread: null means the registration was saved and
 * the dialog closes through [onDismiss]; any other answer is the reason shown under the preview,
 * and scanning goes on. The same rejected text is not handed on again, so a code held in front of
 * the camera does not repeat its answer at frame rate. The camera is released when the dialog
 * leaves composition.
 */
@Composable
fun QrTokenScannerDialog(onDismiss: () -> Unit, onScanned: (String) -> String?) {
    val context = LocalContext.current
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val currentOnScanned by rememberUpdatedState(onScanned)
    val scope = rememberCoroutineScope()
    val rotation = LocalView.current.display?.rotation ?: Surface.ROTATION_0
    val textureView = remember { TextureView(context) }
    var cameraUnavailable by remember { mutableStateOf(false) }
    // Width to height of the preview as shown, after the display rotation.
    var previewAspectRatio by remember { mutableStateOf<Float?>(null) }
    var failureReason by remember { mutableStateOf<String?>(null) }

    // Keyed on the rotation, so a turned display reopens the camera with the matching orientation.
    DisposableEffect(rotation) {
        val opened = openCamera(rotation)
        cameraUnavailable = opened == null
        val (camera, displayOrientation) = opened ?: return@DisposableEffect onDispose { }
        val previewSize = camera.parameters.previewSize
        val width = previewSize.width
        val height = previewSize.height
        previewAspectRatio = if (displayOrientation % 180 == 0) {
            width.toFloat() / height
        } else {
            height.toFloat() / width
        }

        // Both are touched on the main thread only: the preview callback runs on the thread that
        // opened the camera, and the launched block resumes on the composition's main dispatcher.
        var decoding = false
        var lastRejected: String? = null
        camera.setPreviewCallback { frame, _ ->
            // Frames that arrive while one is being decoded are dropped.
            if (decoding) return@setPreviewCallback
            decoding = true
            scope.launch {
                val text = withContext(Dispatchers.Default) { decodeQr(frame, width, height) }
                if (text == null || text == lastRejected) {
                    decoding = false
                    return@launch
                }
                val reason = currentOnScanned(text)
                if (reason == null) {
                    // The registration is saved. decoding stays set, so no further frame is handed
                    // on before the dialog leaves composition.
                    currentOnDismiss()
                    return@launch
                }
                lastRejected = text
                failureReason = reason
                decoding = false
            }
        }

        fun startPreview(texture: SurfaceTexture) {
            camera.setPreviewTexture(texture)
            camera.startPreview()
        }
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) =
                startPreview(surface)

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                camera.stopPreview()
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
        }
        textureView.surfaceTexture?.let { startPreview(it) }

        onDispose {
            // The listener goes first, so a texture destroyed later does not touch the released
            // camera.
            textureView.surfaceTextureListener = null
            camera.setPreviewCallback(null)
            camera.stopPreview()
            camera.release()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.scan_production_token)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (cameraUnavailable) {
                    Text(stringResource(R.string.camera_unavailable), color = MaterialTheme.colorScheme.error)
                } else {
                    Text(stringResource(R.string.scan_production_token_description))
                    AndroidView(
                        factory = { textureView },
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(previewAspectRatio ?: DEFAULT_PREVIEW_ASPECT_RATIO),
                    )
                }
                failureReason?.let { reason ->
                    Text(stringResource(R.string.qr_scan_failed, reason), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}

/**
 * Opens the first back-facing camera, or the first camera when none faces back, and turns its
 * preview to match the display [rotation]. Gives the camera with the preview's display orientation
 * in degrees, or null when the device has no camera or it cannot be opened (for example while
 * another app holds it).
 */
private fun openCamera(rotation: Int): Pair<Camera, Int>? {
    val count = Camera.getNumberOfCameras()
    if (count == 0) return null
    val info = Camera.CameraInfo()
    val id = (0 until count).firstOrNull { id ->
        Camera.getCameraInfo(id, info)
        info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
    } ?: 0
    Camera.getCameraInfo(id, info)
    val camera = try {
        Camera.open(id)
    } catch (e: RuntimeException) {
        return null
    }
    // The formula from Camera.setDisplayOrientation: a front camera's preview is mirrored.
    val degrees = rotation * 90
    val displayOrientation = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        (360 - (info.orientation + degrees) % 360) % 360
    } else {
        (info.orientation - degrees + 360) % 360
    }
    camera.setDisplayOrientation(displayOrientation)
    val parameters = camera.parameters
    // Without continuous focus many cameras stay blurred at QR distance.
    if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
        parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        camera.parameters = parameters
    }
    return camera to displayOrientation
}

/**
 * Decodes a QR code from the luminance (Y) plane that starts an NV21 preview [frame] of
 * [width] x [height]. QR finder patterns are found in any orientation, so the frame is read as the
 * sensor delivers it. Null when no code is found in the frame.
 */
private fun decodeQr(frame: ByteArray, width: Int, height: Int): String? {
    val source = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), QR_HINTS).text
    } catch (e: ReaderException) {
        null
    }
}

private val QR_HINTS = mapOf(
    DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
    DecodeHintType.TRY_HARDER to true,
)

/** The usual 640x480 preview, until the camera tells its own size. */
private const val DEFAULT_PREVIEW_ASPECT_RATIO = 4f / 3f
