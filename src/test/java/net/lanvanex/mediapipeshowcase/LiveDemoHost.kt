/*
 * The app's start under Robolectric, its host here: `mvn test -Dtest=LiveDemoHost -Dimage=photo.png
 * -Dmode=HANDS`. It grants CAMERA, opens MainActivity, picks the mode, feeds the camera the PNG's
 * pixels, waits for the overlay, writes target/live-<mode>.png and prints the labels shown.
 */
package net.lanvanex.mediapipeshowcase

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveDemoHost {
    @Test
    fun run() {
        val mode = DemoMode.valueOf(System.getProperty("mode", "HANDS"))
        val image = checkNotNull(File(System.getProperty("image", "")).inputStream().use { BitmapFactory.decodeStream(it) }) { "Give -Dimage=<png file>" }
        TestFrames.frontCamera()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.modes.check(mode.ordinal + 1)
        val labels = TestFrames.feed(activity, image)
        val window = activity.window.decorView
        val screenshot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screenshot))
        val file = File("target/live-${mode.name.lowercase()}.png")
        file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${mode.title}: ${labels.joinToString(" | ")} (screenshot ${file.path})")
    }
}
