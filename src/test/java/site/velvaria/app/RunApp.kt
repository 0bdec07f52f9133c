package site.velvaria.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app with Robolectric as its host and plays the device: prints each new screen's texts,
 * keeps target/screen.png up to date and clicks the element whose label is written into target/tap.
 * Ends once the device is paired, or after -Drun.seconds (600 by default).
 * mvn -q test -Dtest=RunApp -Dvelvaria.api.url=http://127.0.0.1:PORT/
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + System.getProperty("run.seconds", "600").toLong() * 1000
        val tapFile = File("target/tap")
        var shown: List<String>? = null
        while (System.currentTimeMillis() < end) {
            val texts = waitFor(activity) { true }
            if (texts != shown) {
                println("screen: " + texts.joinToString(" | "))
                shown = texts
            }
            screenshot(activity, "screen")
            if (tapFile.exists()) {
                val label = tapFile.readText().trim()
                tapFile.delete()
                println(if (tap(activity, label)) "tapped: $label" else "nothing labelled: $label")
            }
            if ("Dispositivo ativado com sucesso!" in texts) break
            Thread.sleep(200)
        }
    }
}
