/*
 * Tests helpers that need no activity: the round trip of CipherMessage, brightness, contrast,
 * clipping and thresholding in ImageProcessClass, and the time formatter in AssistProcess. The
 * image checks use uniform 4 x 4 grey bitmaps, so a single pixel stands for the whole image. They
 * change the global Definition.imageColorParams and set clip and threshold back to 0 afterwards,
 * so later tests see the defaults.
 */
package cn.ixsavex.larkm1

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {

    @Test
    fun cipherRoundTripKeepsMarkerAndNoNewline() {
        val cipher = CipherMessage()
        val line = ">[abc|LARKM1|Lark 1|Idle]"
        val encoded = cipher.encryptMsgCode(line, 1)
        // Encoding keeps the leading ">" marker, puts no newline into the line, and hides the
        // model name.
        assertTrue(encoded.startsWith(">"))
        assertFalse(encoded.contains("\n"))
        assertFalse(encoded.contains("LARKM1"))
        // Decoding returns the text without its leading ">".
        assertEquals(line.substring(1), cipher.decryptMsgCode(encoded, 1))
        // The second argument changes the result: the same line encoded with 2 differs from the
        // one encoded with 1.
        assertNotEquals(encoded, cipher.encryptMsgCode(line, 2))
        // Text that encryptMsgCode did not produce decodes to an empty string.
        assertEquals("", cipher.decryptMsgCode(">not encoded", 1))
    }

    private fun grayBitmap(value: Int) = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(value, value, value))
    }

    @Test
    fun brightnessContrastClipAndThresholdChangeTheImage() {
        val process = ImageProcessClass()
        Definition.imageColorParams = ImageColorItem(1.0f, 0, 0, 0)
        // With a ratio of 1.0 the third argument shifts the level: 0 keeps 100, 30 gives 130, and
        // -120 clamps at 0 instead of going negative.
        assertEquals(100, Color.red(process.imageSetBrightnessAndContrastRatio(grayBitmap(100), 1.0f, 0).getPixel(0, 0)))
        assertEquals(130, Color.red(process.imageSetBrightnessAndContrastRatio(grayBitmap(100), 1.0f, 30).getPixel(0, 0)))
        assertEquals(0, Color.red(process.imageSetBrightnessAndContrastRatio(grayBitmap(100), 1.0f, -120).getPixel(0, 0)))
        // above 255 - clip the channel snaps to white
        Definition.imageColorParams.clip = 10
        // With clip 10, anything pushed past 245 comes out as full white.
        assertEquals(255, Color.red(process.imageSetBrightnessAndContrastRatio(grayBitmap(200), 1.2f, 10).getPixel(0, 0)))
        Definition.imageColorParams.clip = 0

        // a gray of 120 is black below the cut-off of 128 and white once the threshold moves it
        assertEquals(Color.BLACK, process.imageCvToBinary(grayBitmap(120)).getPixel(0, 0))
        Definition.imageColorParams.threshold = -20
        // A threshold of -20 moves the cut-off, so the same grey of 120 now comes out white.
        assertEquals(Color.WHITE, process.imageCvToBinary(grayBitmap(120)).getPixel(0, 0))
        Definition.imageColorParams.threshold = 0
    }

    @Test
    fun timeFormatterWritesMinutesOrHours() {
        val assist = AssistProcess()
        // Below one second the result is 00:00, so partial seconds are dropped.
        assertEquals("00:00", assist.assistTimeFormatter(999))
        assertEquals("00:45", assist.assistTimeFormatter(45000))
        // 600000 ms is ten minutes, still written as minutes and seconds.
        assertEquals("10:00", assist.assistTimeFormatter(600000))
        // 3725000 ms is 1 h 2 min 5 s, so an hours field is added in front.
        assertEquals("01:02:05", assist.assistTimeFormatter(3725000))
    }
}
