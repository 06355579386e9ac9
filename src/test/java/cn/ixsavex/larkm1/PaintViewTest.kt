package cn.ixsavex.larkm1

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The print page's preview drawing: a 100 x 50 code drawn into 400 x 200 (scale 3.6, offsets 20 and 10). */
@RunWith(RobolectricTestRunner::class)
class PaintViewTest {
    private val paintView = PaintView()

    /** Waits for a render's result, as PrintPagePreviewThread does. */
    private fun waitFor(result: () -> Bitmap?): Bitmap {
        var bitmap: Bitmap? = null
        assertTrue(AppHost.until(5000) { result()?.also { bitmap = it } != null })
        return bitmap!!
    }

    /** A path that starts with a line point (s = 0), at (200, 100) on screen. */
    private fun preview(mode: Int): Bitmap {
        Definition.printOutParams.imageMode = mode
        Definition.imageToCodeRangeList.clear()
        for ((x, y) in listOf(0f to 50f, 100f to 50f, 100f to 0f, 0f to 0f, 100f to 50f)) {
            Definition.imageToCodeRangeList.add(ImageToCodeItem(x, y, 0))
        }
        Definition.imageToCodePosList.clear()
        for ((x, s) in listOf(50f to 0, 75f to 0, 80f to 255, 90f to 0)) {
            Definition.imageToCodePosList.add(ImageToCodeItem(x, 25f, s.toShort()))
        }
        paintView.paintViewPreview(400, 200)
        return waitFor { paintView.paintVieIsPreviewOk() }
    }

    private fun dark(bitmap: Bitmap, x: Int, y: Int) =
        (-1..1).any { dx -> (-1..1).any { dy -> Color.red(bitmap.getPixel(x + dx, y + dy)) < 200 } }

    @Test
    fun pathModesStartAtTheFirstPoint() {
        for (mode in listOf(2, 5)) {
            val bitmap = preview(mode)
            assertTrue(dark(bitmap, 245, 100))   // the line from the first point
            assertFalse(dark(bitmap, 100, 50))   // none from the top-left corner to it
        }
    }

    @Test
    fun blankPictureLabelLiesInsideIt() {
        paintView.paintViewStartBlank(300, 60)
        val blank = waitFor { paintView.paintVieIsPreviewOk() }
        assertTrue((12..28).any { y -> (0 until 300).any { x -> Color.alpha(blank.getPixel(x, y)) > 0 } })
    }
}
