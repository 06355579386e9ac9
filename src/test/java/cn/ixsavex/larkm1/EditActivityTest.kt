/*
 * Exercises EditActivity on a generated picture that is half black and half white. The tests add
 * and re-edit a text, clip, pinch-zoom and drag, then tap OK, which saves the clipped picture.
 * They also cover reset and back. Touches are built as multi-pointer MotionEvents and dispatched
 * straight to the ImageEditorView. The saved JPEG's size and pixels are checked against the clip
 * frame and scale worked out from the view's size.
 */
package cn.ixsavex.larkm1

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The editor writes this file on OK. edit() deletes it first, so a file left by an earlier run
     * cannot pass the checks.
     */
    private val output = File(app.externalCacheDir, "ImageEdited.jpg")
    private var controller: ActivityController<EditActivity>? = null

    /** Opens the editor on a 300 x 150 picture, black on the left half and white on the right. */
    private fun edit(): EditActivity {
        AppHost.prepare()
        val input = writeJpeg(File(app.externalCacheDir, "ImageIn.jpg"), 300, 150) {
            it.drawColor(Color.WHITE)
            it.drawRect(0f, 0f, 150f, 150f, Paint().apply { color = Color.BLACK })
        }
        output.delete()
        val intent = android.content.Intent(app, EditActivity::class.java)
            .putExtra(EditActivity.INPUT_PATH, input.path).putExtra(EditActivity.OUTPUT_PATH, output.path)
            .putExtra("isForeword", true)
        controller = Robolectric.buildActivity(EditActivity::class.java, intent).setup()
        val activity = controller!!.get()
        // The clip and scale sums below use the view's width, which is zero until layout. So the
        // test waits for a nonzero width, then lets posted work run.
        assertTrue(AppHost.until { editor(activity).width > 0 })
        AppHost.run(300)
        return activity
    }

    private fun editor(activity: EditActivity) = activity.findViewById<ImageEditorView>(R.id.imageEditorView)

    private fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
        // Pointer ids follow the index in points, so each finger keeps the same id across the
        // DOWN, POINTER_DOWN, MOVE and UP events.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0x1002, 0))
        // Each event is stamped with the current uptime, and this sleep keeps consecutive events
        // at least 20 ms apart.
        SystemClock.sleep(20)
    }

    /** Fills the open text dialog that holds the given text, or the latest one. */
    private fun textDialog(text: String, holding: String? = null, size: String? = null) {
        // With holding set, only a showing dialog whose input already holds that text matches,
        // which picks the re-edit dialog over the first one. The !! fails the test when nothing
        // matches.
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { d ->
            holding == null || d.isShowing && d.findViewById<EditText>(R.id.editText_edit_text_in)?.text?.toString() == holding
        }!!
        dialog.findViewById<EditText>(R.id.editText_edit_text_in).setText(text)
        size?.let { dialog.findViewById<EditText>(R.id.editText_edit_size).setText(it) }
        (dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.run(50)
    }

    @Test
    fun textClipZoomAndMoveAreSavedOnOk() {
        val activity = edit()
        val view = editor(activity)
        // The test expects the first text to sit at the view's centre, so a tap here lands on it.
        val cx = view.width / 2f
        val cy = view.height / 2f
        activity.findViewById<View>(R.id.button_edit_text).performClick()
        textDialog("HI")
        assertEquals("HI", Definition.editTextList[0].text)
        // a tap on the text opens it again for editing
        touch(view, MotionEvent.ACTION_DOWN, cx to cy)
        touch(view, MotionEvent.ACTION_UP, cx to cy)
        assertTrue(AppHost.until { view.getOnTextInImageTriggeredCount() == -1 })
        textDialog("HO", holding = "HI")
        assertEquals("HO", Definition.editTextList[0].text)

        activity.findViewById<View>(R.id.button_edit_clip).performClick()
        // Clip mode sets the frame's height to 90% of the view width; for a 1000 px wide view that
        // is 900.
        assertEquals((view.width * 0.9).toInt(), view.clipHeight)
        // pinch to twice the size, then move right by 40 px
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(view, MotionEvent.ACTION_DOWN, cx - 50 to cy)
        touch(view, second, cx - 50 to cy, cx + 50 to cy)
        // The two fingers spread from 100 px apart to 300 px apart, 20 px more on each step.
        for (d in 60..150 step 10) touch(view, MotionEvent.ACTION_MOVE, cx - d to cy, cx + d to cy)
        touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 150 to cy, cx + 150 to cy)
        touch(view, MotionEvent.ACTION_UP, cx - 150 to cy)
        // below the text, so the picture moves
        touch(view, MotionEvent.ACTION_DOWN, cx to cy + 180)
        // Three moves carry the drag to 20, 30 and then 40 px right of where it went down.
        for (d in 20..40 step 10) touch(view, MotionEvent.ACTION_MOVE, cx + d to cy + 180)
        touch(view, MotionEvent.ACTION_UP, cx + 40 to cy + 180)

        activity.findViewById<View>(R.id.button_edit_ok).performClick()
        assertTrue(activity.isFinishing)
        // The editor returns result code 3. The forward extra is 1 after OK, and 0 after back in
        // the second test.
        assertEquals(3, shadowOf(activity).resultCode)
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra("forward", -1))
        val saved = BitmapFactory.decodeFile(output.path)
        // the clip frame (90% of the view width) over the picture at twice its fitted size
        val scale = 2 * minOf(view.width / 300f, view.height / 150f)
        val side = view.width * 0.9f / scale
        assertEquals(side, saved.width.toFloat(), 2f)
        assertEquals(minOf(side, 150f), saved.height.toFloat(), 2f)
        // moved right by 40 px, the frame holds more of the black half than of the white one
        val left = 150 - 40 / scale - side / 2
        // Row 2 lies near the top, above the text at the centre, so only the picture's own black
        // half darkens it.
        val black = (0 until saved.width).count { Color.red(saved.getPixel(it, 2)) < 100 }
        assertEquals(150 - left, black.toFloat(), 3f)
        // the text is drawn at the picture's centre, over its white half too
        val overWhite = (150 - left.toInt() + 5 until 150 - left.toInt() + 40)
        assertTrue(overWhite.any { x -> (saved.height / 4 until saved.height * 3 / 4).any { y -> Color.red(saved.getPixel(x, y)) < 100 } })
    }

    @Test
    fun resetSavesTheWholePictureAndBackReturnsZero() {
        val activity = edit()
        activity.findViewById<View>(R.id.button_edit_text).performClick()
        textDialog("HI", size = "99999999999")   // too long for an Int: clamped
        assertEquals(500, Definition.editTextList[0].size)
        activity.findViewById<View>(R.id.button_edit_clip).performClick()
        activity.findViewById<View>(R.id.button_edit_reset).performClick()
        // Reset sets the clip width back to 0 and clears the texts, so OK saves the whole picture
        // at its own 300 x 150.
        assertEquals(0, editor(activity).clipWidth)
        assertTrue(Definition.editTextList.isEmpty())
        activity.findViewById<View>(R.id.button_edit_ok).performClick()
        val saved = BitmapFactory.decodeFile(output.path)
        assertEquals(300, saved.width)
        assertEquals(150, saved.height)

        // Threads whose class name contains onTextEditingCheckThreadStart count as the screen's
        // polling thread. Those alive before the second edit() are subtracted, so exactly one new
        // thread must remain.
        val polling = { Thread.getAllStackTraces().keys.filter { it.javaClass.name.contains("onTextEditingCheckThreadStart") } }
        val before = polling()
        val back = edit()
        back.findViewById<View>(R.id.button_edit_back).performClick()
        assertEquals(3, shadowOf(back).resultCode)
        assertEquals(0, shadowOf(back).resultIntent.getIntExtra("forward", -1))
        // the screen's polling thread ends with it
        val thread = (polling() - before.toSet()).single()
        controller!!.pause().stop().destroy()
        // The join gives the thread up to a second to notice the destroyed activity and exit
        // before isAlive is checked.
        thread.join(1000)
        assertFalse(thread.isAlive)
    }
}
