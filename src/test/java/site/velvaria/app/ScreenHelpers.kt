package site.velvaria.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The merged Compose semantics nodes in the window of [a]. */
fun semanticsNodes(a: Activity): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(v: View) {
        if (v is ViewRootForTest) out += v.semanticsOwner.getAllSemanticsNodes(true)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(a.window.decorView)
    return out
}

/** Texts and image descriptions on the screen of [a]. */
fun screenTexts(a: Activity): List<String> = semanticsNodes(a).flatMap { n ->
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[img] $it" }
}

/** Clicks the element labelled [label]; false when the screen has none. */
fun tap(a: Activity, label: String): Boolean {
    val node = semanticsNodes(a).firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
            n.config.getOrNull(SemanticsActions.OnClick) != null
    } ?: return false
    node.config[SemanticsActions.OnClick].action?.invoke()
    return true
}

/** Runs the main looper (the app's IO work runs on real threads) until [done] holds on the screen texts. */
fun waitFor(a: Activity, timeoutMs: Long = 30_000, done: (List<String>) -> Boolean): List<String> {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val t = screenTexts(a)
        if (done(t)) return t
        check(System.currentTimeMillis() < end) { "timeout, screen: $t" }
        Thread.sleep(50)
    }
}

/** Draws the window into a bitmap and writes target/[name].png (needs native graphics). */
fun screenshot(a: Activity, name: String): Bitmap {
    val v = a.window.decorView
    val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(b))
    File("target/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return b
}
