/*
 * Tests PrepareActivity, the screen where print parameters are set before printing. prepare writes
 * a 200 x 100 grey final image and resets the shared Definition.printOutParams with the given mode
 * and width. It then opens the activity with isForeword and path_final, as HomeActivity does.
 * slide moves a bar and ends a simulated drag. The tests then read the changed values from
 * Definition.printOutParams, which is global, so every test rebuilds it through prepare. The OK
 * and Back buttons end the activity with result code 5 and a forward extra of 1 or 0; a mode-1 OK
 * with nothing changed also leaves printNewUploadOk set.
 */
package cn.ixsavex.larkm1

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrepareActivityTest {

    /** Prepare for a 200 x 100 final image in the given mode, as HomeActivity opens it. */
    private fun prepare(mode: Int, width: Float = 20f): PrepareActivity {
        AppHost.prepare()
        val app = RuntimeEnvironment.getApplication()
        val image = writeJpeg(File(app.externalCacheDir, "ImageFinal.jpg"), 200, 100) { it.drawColor(Color.GRAY) }
        // Only the mode and the requested size matter to these tests. The size's y of 20 is
        // replaced once the image's proportion is applied.
        Definition.printOutParams = PrintOutItem("", mode, false, 1000, 50, 10, 5, 1, android.graphics.PointF(width, 20f))
        val intent = Intent(app, PrepareActivity::class.java).putExtra("isForeword", true).putExtra("path_final", image.path)
        return Robolectric.buildActivity(PrepareActivity::class.java, intent).setup().get()
    }

    private fun PrepareActivity.slide(id: Int, progress: Int) {
        val bar = findViewById<SeekBar>(id)
        bar.progress = progress
        // Setting progress alone does not stand for a finished drag, so the release callback is
        // called by hand, as a user lifting a finger would trigger it.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
    }

    private fun PrepareActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun slidersSetPrintParametersAndOkReturnsForward() {
        val activity = prepare(1)
        // the height follows the image's proportion
        assertEquals(20f, Definition.printOutParams.size.x)
        // The 200 x 100 image is 2:1, so a width of 20 gives a height of 10.
        assertEquals(10f, Definition.printOutParams.size.y)
        activity.slide(R.id.seekBar_prepare_width, 2500)
        assertEquals(30f, Definition.printOutParams.size.x)
        // The width bar at 2500 gives 30 mm, and the height follows at half of that, 15.
        assertEquals(15f, Definition.printOutParams.size.y)
        activity.slide(R.id.seekBar_prepare_height, 1500)
        // The height bar at 1500 gives a height of 20, so the width follows at twice that, 40.
        assertEquals(40f, Definition.printOutParams.size.x)
        activity.slide(R.id.seekBar_prepare_rate, 1900)
        assertEquals(2000, Definition.printOutParams.speed)
        activity.slide(R.id.seekBar_prepare_laser, 70)
        assertEquals(70, Definition.printOutParams.laser)
        activity.slide(R.id.seekBar_prepare_min_laser, 90)   // kept below the laser
        // The minimum laser is kept one below the laser, so asking for 90 with the laser at 70
        // gives 69.
        assertEquals(69, Definition.printOutParams.minLaser)
        activity.slide(R.id.seekBar_prepare_dpm, 9)
        assertEquals(10, Definition.printOutParams.dpm)

        activity.findViewById<View>(R.id.button_prepare_ok).performClick()
        // OK ends with result code 5 and forward 1.
        assertEquals(5, shadowOf(activity).resultCode)
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra("forward", -1))
    }

    @Test
    fun okWithNothingChangedKeepsTheUpload() {
        // machine type 1 in mode 1 compares the laser bars too; 21.05 mm is 2104.9998 in hundredths
        val activity = prepare(1, 21.05f)
        // machineType is set after the activity is built but before OK, and reset just after the
        // click so other tests see 0.
        Definition.machineType = 1
        Definition.printNewUploadOk = true
        activity.findViewById<View>(R.id.button_prepare_ok).performClick()
        Definition.machineType = 0
        assertTrue(activity.isFinishing)
        // Because no parameter changed, OK finishes without clearing the upload flag.
        assertTrue(Definition.printNewUploadOk)
    }

    @Test
    fun rowsFollowTheImageModeAndBackReturnsZero() {
        val line = prepare(1)
        assertTrue(line.shown(R.id.linearLayout_prepare_rate))
        assertTrue(line.shown(R.id.linearLayout_prepare_min_laser))
        // In mode 1 the rate and minimum-laser rows are shown and the time row is hidden.
        assertTrue(!line.shown(R.id.linearLayout_prepare_time))

        val point = prepare(4)
        // Mode 4 swaps this: the time row is shown while rate and minimum laser are hidden.
        assertTrue(point.shown(R.id.linearLayout_prepare_time))
        assertTrue(!point.shown(R.id.linearLayout_prepare_rate))
        assertTrue(!point.shown(R.id.linearLayout_prepare_min_laser))
        point.slide(R.id.seekBar_prepare_time, 49)
        // The time bar at 49 gives a time of 50.
        assertEquals(50, Definition.printOutParams.time)

        val contours = prepare(5)
        // Mode 5 hides both the dpm and time rows.
        assertTrue(!contours.shown(R.id.linearLayout_prepare_dpm))
        assertTrue(!contours.shown(R.id.linearLayout_prepare_time))
        contours.findViewById<View>(R.id.button_prepare_back).performClick()
        assertEquals(5, shadowOf(contours).resultCode)
        // Back uses the same result code 5 but forward 0.
        assertEquals(0, shadowOf(contours).resultIntent.getIntExtra("forward", -1))
    }
}
