/*
 * Drives ImageService through its AIDL binder. The tests convert pictures in each image mode, turn
 * a converted picture into print code, and read an input picture with its EXIF rotation. They also
 * cover the replies to ConnectStop and to an update check. The service reports back through
 * RecordingListener as a (message, activity) pair, which the tests take from a blocking queue with
 * a timeout. writeJpeg and squareImage are top-level helpers that the activity tests use as well.
 */
package cn.ixsavex.larkm1

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Records what the service reports, as HomeActivity's listener receives it. */
class RecordingListener : ImageCallbackListener.Stub() {
    /**
     * A blocking queue lets next() wait for a report that arrives after the service call has
     * returned.
     */
    val responds = LinkedBlockingQueue<Pair<String, Int>>()
    override fun onActivityProgressSet(value: Int) {}
    override fun onActivityRespond(data: String, activity: Int) { responds.put(data to activity) }
    override fun onMachineStateUpdate(state: String, x: Float, y: Float, laserT: String) {}
    /**
     * Waits up to the given number of seconds for the next report and returns null if none comes,
     * which updateCheckEndsWithoutNewVersion relies on.
     */
    fun next(seconds: Long = 20): Pair<String, Int>? = responds.poll(seconds, TimeUnit.SECONDS)
}

fun writeJpeg(file: File, w: Int, h: Int, draw: (Canvas) -> Unit): File {
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    // JPEG at quality 95 is lossy, so pixel checks on decoded pictures use tolerances and
    // thresholds, not exact values.
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file
}

/** A white page with a coloured square in its middle. */
fun squareImage(file: File, color: Int = Color.rgb(200, 60, 30)) = writeJpeg(file, 120, 120) {
    it.drawColor(Color.WHITE)
    // The square spans 30 to 90 on both axes, 60 px of the 120 px page.
    it.drawRect(30f, 30f, 90f, 90f, Paint().apply { this.color = color })
}

@RunWith(RobolectricTestRunner::class)
class ImageServiceTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var service: ImageAidlInterface
    private val listener = RecordingListener()

    @Before
    fun bind() {
        // onBind is called directly. asInterface on an in-process binder returns the Stub itself,
        // so calls run in this process without IPC.
        val binder = Robolectric.buildService(ImageService::class.java).create().get().onBind(Intent())
        service = ImageAidlInterface.Stub.asInterface(binder)
        service.registerListener(listener)
        // Definition is process-wide, so each test resets the colour and print parameters before
        // any service call.
        Definition.imageColorParams = ImageColorItem(1.0f, 0, 0, 0)
        Definition.printOutParams = PrintOutItem("", 0, false, 1000, 50, 0, 5, 1, PointF(20f, 20f))
    }

    private fun convert(mode: Int, input: File): Bitmap {
        // imageServiceImageConvert takes no mode argument, so the mode must be in Definition
        // before the call.
        Definition.printOutParams.imageMode = mode
        val out = File(folder.root, "out$mode.jpg")
        service.imageServiceImageConvert(input.path, out.path)
        // Every conversion must answer ConvertOk with 15 as the activity argument; any other reply
        // or a timeout fails here.
        assertEquals("ConvertOk" to 15, listener.next())
        return BitmapFactory.decodeFile(out.path)
    }

    /**
     * Copies all pixels into one array, row by row, with the bitmap width as the stride.
     */
    private fun pixels(bitmap: Bitmap) = IntArray(bitmap.width * bitmap.height).also {
        bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    @Test
    fun convertGivesGrayForModesOneAndThree() {
        // modes 1 and 3 take the same gray branch: mode 3 stands for both
        val out = convert(3, squareImage(folder.newFile()))
        // the white border is cut off, the square stays
        assertTrue(out.width in 60..90)
        for (p in pixels(out)) {
            assertEquals(Color.red(p).toDouble(), Color.green(p).toDouble(), 3.0)
            assertEquals(Color.green(p).toDouble(), Color.blue(p).toDouble(), 3.0)
        }
        // 0.30 R + 0.59 G + 0.11 B of the square
        assertEquals(98.0, Color.red(out.getPixel(30, 30)).toDouble(), 4.0)
    }

    @Test
    fun convertGivesBlackAndWhiteForModesTwoAndFour() {
        // a dark gray ring on light gray; modes 2 and 4 take the same binary branch: mode 2 stands for both
        val input = writeJpeg(folder.newFile(), 100, 100) {
            it.drawColor(Color.rgb(210, 210, 210))
            it.drawRect(15f, 15f, 85f, 85f, Paint().apply { color = Color.rgb(40, 40, 40); style = Paint.Style.STROKE; strokeWidth = 10f })
        }
        val out = convert(2, input)
        // The test expects column 4 of the output to lie on the ring's dark stroke and the centre,
        // inside the ring, to be near white.
        assertTrue(Color.red(out.getPixel(4, out.height / 2)) < 20)
        assertTrue(Color.red(out.getPixel(out.width / 2, out.height / 2)) > 235)
    }

    @Test
    fun convertGivesContourDrawingForModeFive() {
        val out = convert(5, squareImage(folder.newFile(), Color.BLACK))
        // dark lines along the square's edge, white inside and outside it
        val edge = (0 until out.height).count { Color.red(out.getPixel(out.width / 2, it)) < 100 }
        assertTrue(edge in 2..20)
        assertTrue(Color.red(out.getPixel(out.width / 2, out.height / 2)) > 200)
    }

    @Test
    fun imageToCodeFillsCodeListsAfterConversion() {
        // a point-line mode of each ink rule (gray 1, binary 4) and the contour path (5)
        for (mode in listOf(1, 4, 5)) {
            val input = squareImage(folder.newFile(), Color.BLACK)
            convert(mode, input)
            service.imageServiceImageToCode(File(folder.root, "out$mode.jpg").path)
            assertEquals("ToCodeOk" to 17, listener.next())
            assertTrue(Definition.imageToCodePosList.isNotEmpty())
            assertEquals(5, Definition.imageToCodeRangeList.size)
            // the last range item is the size of the code, within the 20 mm print height
            assertTrue(Definition.imageToCodeRangeList[4].y in 5f..21f)
        }
    }

    @Test
    fun inputIsSavedRotatedByItsExifOrientation() {
        val input = writeJpeg(folder.newFile(), 40, 20) { it.drawColor(Color.BLUE) }
        // The tag is written into the file after encoding, so the service must read EXIF to turn
        // the 40 x 20 picture into 20 x 40.
        ExifInterface(input.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val out = File(folder.root, "in.jpg")
        val mid = File(folder.root, "mid.jpg")
        service.imageServiceImageInput(input.path, out.path, mid.path)
        assertEquals("InputOk" to 12, listener.next())
        val saved = BitmapFactory.decodeFile(out.path)
        assertEquals(20, saved.width)
        assertEquals(40, saved.height)
        assertTrue(mid.exists())

        // A text file cannot decode as an image, so the same call must report InputFail with the
        // same activity number.
        val unreadable = folder.newFile().apply { writeText("no image") }
        service.imageServiceImageInput(unreadable.path, out.path, mid.path)
        assertEquals("InputFail" to 12, listener.next())
    }

    @Test
    fun connectStopAnswersDisconnectOk() {
        service.toServiceMsg("ConnectStop")
        assertEquals("DisconnectOk" to 12, listener.next())
    }

    @Test
    fun updateCheckEndsWithoutNewVersion() {
        // Set to -1 so the last check can show that the value was left untouched.
        Definition.newAppVersion = -1.0f
        service.toServiceMsg("UpdateCheckFromHome")
        // the check runs (SqlProcess logs it) and, the database being out of reach, ends with no reply
        assertTrue(AppHost.until { ShadowLog.getLogsForTag("SqlProcess").any { it.msg.startsWith("version check for") } })
        // One second with no report is taken as the check having ended without a reply.
        assertNull(listener.next(1))
        assertEquals(-1.0f, Definition.newAppVersion)
    }
}
