package com.elvelor.nwm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the program as its users do, against the stand-in server: MainActivity under Robolectric.
 * Prints the texts on screen and writes target/screens/<flavor>-start.png.
 * Run: mvn test -Dtest=StartApp [-Dflavor=client]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp-xhdpi")
class StartApp {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val freshViewModels = FreshViewModels()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() = showScreen(app, "${BuildConfig.FLAVOR}-start")
}

/** Robolectric keeps statics across tests: lifecycle's factory would hand out the first test's Application. */
class FreshViewModels : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Waits until a text (or a part of one) is on screen, dialogs included. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Prints every text on screen, dialogs included, and draws all windows into target/screens/<name>.png. */
fun <A : ComponentActivity> showScreen(app: AndroidComposeTestRule<*, A>, name: String) {
    app.waitForIdle()
    fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            node.children.flatMap(::texts)
    println("== $name\n" + app.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).filter { it.isNotBlank() }.joinToString("\n"))
    val decor = app.activity.window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    @Suppress("UNCHECKED_CAST")
    val roots = Class.forName("android.view.WindowManagerGlobal").let { global ->
        global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>
    }
    app.runOnUiThread {
        decor.draw(canvas)
        // Robolectric lays no window out: a dialog's window is drawn centred over a dimmed screen.
        roots.filter { it !== decor }.forEach { view ->
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
    }
    File("target/screens/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
