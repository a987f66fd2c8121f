/*
 * Gives a way to look at the launcher's screen. It builds LauncherActivity on a 360×720 dp screen
 * with native graphics, using a loopback ReportServer as endpoint, and runs 2 s of main-looper
 * time. It then draws the window, and over its centre any dialog that is showing, into a bitmap
 * and writes that bitmap to target/screen.png.
 */
package ru.drarilio.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.drarilio.stubs.ReportServer

/** The start: `mvn -q test -Dtest=Start` starts the stand-ins and LauncherActivity, and writes what is on screen to target/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class Start {
    @Test
    fun start() {
        val reports = ReportServer()
        System.setProperty("eclips.endpoint", reports.endpoint)
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Two seconds of looper time take the splash away, as MenuTest shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val v = activity.window.decorView
        // Native graphics mode makes this Canvas draw real pixels into the bitmap.
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        v.draw(c)
        // the latest dialog, when one shows, is drawn over the window's centre
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            c.translate((v.width - d.width) / 2f, (v.height - d.height) / 2f); d.draw(c)
        }
        File("target/screen.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/screen.png")
        reports.close()
    }
}
