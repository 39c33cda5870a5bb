package pl.quameno.app.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.quameno.app.MainActivity

/**
 * Starts the app the way its users do: MainActivity launched by its host, here Robolectric with
 * the stand-ins of stubs/ (run through stubs/run.sh). Saves what the first screen shows to
 * target/screen.png and its texts, one per line, to target/screen.txt.
 *
 * Not named *Test, so a plain `mvn test` leaves it out; run it with
 * `bash stubs/run.sh mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        AndroidKeyStoreStandIn.install()
        AppHost.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.idle(SETTLE_STEPS)
        val decorView = activity.window.decorView
        val target = File(System.getProperty("stubs.dir") ?: "target/stubs").parentFile
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        File(target, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(target, "screen.txt").writeText(texts(decorView).joinToString("\n", postfix = "\n"))
        AppHost.stop()
    }

    /** Texts of TextViews and of Compose semantics nodes (text, field text, description), in tree order. */
    private fun texts(view: View): List<String> = when {
        view is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        ) + node.children.flatMap(::texts)

    private companion object {
        /** 20 steps of 100 ms: enough for the first composition, its effects and its frames. */
        const val SETTLE_STEPS = 20
    }
}
