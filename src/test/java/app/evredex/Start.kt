package app.evredex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.evredex.android.MainActivity
import app.evredex.stubs.Backend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The start (README): the host's part. Launches MainActivity against the backend stand-in, prints the
 *  texts of the screen it settles on and draws it to target/start.png. Not run by `mvn -B test`. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    init { Backend.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

    @Test fun start() {
        val root = { texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()) }
        rule.waitUntil(10_000) { root().size > 1 }
        rule.mainClock.advanceTimeBy(500)
        println("Screen shown:\n  " + root().joinToString("\n  "))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
