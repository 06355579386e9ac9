package cn.ixsavex.larkm1

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start under Robolectric, its Android host here (not a test; the suite does not run it):
 * mvn -q test -Dtest=AppStart. It starts the LARKM1 stand-in, does the host's part, starts the
 * launcher activity of the manifest, lets the main looper run and saves the screen as
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        AppHost.device()
        AppHost.prepare()
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        AppHost.run(2000)

        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        val file = File("target/app-start.png")
        FileOutputStream(file).use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} started; screen saved to ${file.absolutePath}")
    }
}
