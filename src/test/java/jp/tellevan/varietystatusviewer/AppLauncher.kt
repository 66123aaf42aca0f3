/*
 * Boots MainActivity with the overlay permission granted, starts OverlayService from the intent
 * the activity sent, and runs the main looper for five seconds. It then prints the visible texts
 * of the activity and of every window added to the WindowManager, and saves a PNG of the main
 * screen.
 */
package jp.tellevan.varietystatusviewer

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.io.File
import java.time.Duration
import jp.tellevan.varietystatusviewer.services.OverlayService
import jp.tellevan.varietystatusviewer.ui.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The start: Android's part, played by Robolectric. Not a test (surefire skips the name); run it
 * with `mvn -B test -Dtest=AppLauncher`. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication() as Application
        // The user grants "display over other apps" in Android's settings.
        ShadowSettings.setCanDrawOverlays(true)

        // setup drives create, start and resume, so onResume starts the service because the
        // permission is already granted.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Android creates the service from the intent the app sent.
        val intent = shadowOf(app).nextStartedService
        // Null when no start was recorded; only the activity is shown then.
        if (intent != null) {
            // Creates the service and delivers one start command with flags 0 and start id 1.
            Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        println("== Main screen (title: ${activity.title}, subtitle: ${activity.supportActionBar?.subtitle})")
        printTexts(activity.window.decorView)
        val windowManager = app.getSystemService(WindowManager::class.java)
        val overlays = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views
        println("== Views added to the WindowManager: ${overlays.size}")
        overlays.forEach {
            println("  ${it.javaClass.simpleName} visible=${it.visibility == View.VISIBLE}")
            printTexts(it)
        }

        val root = activity.window.decorView
        // Needs the decor view to have a nonzero size from setup's layout, since createBitmap
        // rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Wrote ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // GONE and INVISIBLE subtrees are both skipped.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
