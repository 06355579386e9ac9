/*
 * Checks that each of NewActivity's picture sources produces an input image and then opens
 * EditActivity. The sources are the built-in gallery grid, a blank canvas, an album pick and a
 * camera capture. newActivity places the input and edited paths in the external cache and clears
 * any old input. Each source is driven through its dialogs or intents, and editOpened waits for
 * the EditActivity intent. inputImage decodes the file that intent names, so its size and pixels
 * show which source was used. AlbumProvider is registered under the "media" authority so the
 * album's content URI resolves to a local JPEG. The last steps deny storage access and check the
 * refusal dialog.
 */
package cn.ixsavex.larkm1

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.GridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The album's media provider: one picture, whose file path is in its data column. */
class AlbumProvider : ContentProvider() {
    /**
     * Returning true reports a successful start, so Robolectric can register the provider.
     */
    override fun onCreate() = true
    /**
     * The URI, projection, selection and sort are all ignored, so every query returns a single row
     * whose DATA column holds picture.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(picture)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    /**
     * picture is shared by every instance and starts empty, so a test must set it before the album
     * result is delivered.
     */
    companion object { var picture = "" }
}

@RunWith(RobolectricTestRunner::class)
class NewActivityTest {

    private fun newActivity(): NewActivity {
        AppHost.prepare()
        // The !! makes the test fail at once if no external cache directory exists.
        val cache = RuntimeEnvironment.getApplication().externalCacheDir!!.path
        // Deleting the input file first means any image found later was written during this run,
        // not left over from another test.
        File("$cache/ImageIn.jpg").delete()
        val intent = Intent(RuntimeEnvironment.getApplication(), NewActivity::class.java).putExtras(Bundle().apply {
            putString("path_in", "$cache/ImageIn.jpg")
            putString("path_edited", "$cache/ImageEdited.jpg")
            // go_edit false means the activity starts on its source choice instead of heading
            // straight to editing.
            putBoolean("go_edit", false)
        })
        return Robolectric.buildActivity(NewActivity::class.java, intent).setup().get()
    }

    private fun editOpened(activity: NewActivity): Intent {
        lateinit var edit: Intent
        // Polls until some activity has been started. The also call captures that intent into
        // edit, so edit is only read after the poll has succeeded.
        assertTrue(AppHost.until { shadowOf(activity).nextStartedActivity?.also { edit = it } != null })
        assertEquals(EditActivity::class.java.name, edit.component!!.className)
        // The output path must be the path_edited value passed in by newActivity.
        assertTrue(edit.getStringExtra(EditActivity.OUTPUT_PATH)!!.endsWith("ImageEdited.jpg"))
        return edit
    }

    /**
     * BitmapFactory.decodeFile returns null if the file is missing or cannot be decoded, and the
     * later property reads then fail.
     */
    private fun inputImage(edit: Intent) = BitmapFactory.decodeFile(edit.getStringExtra(EditActivity.INPUT_PATH))

    @Test
    fun galleryPictureOrBlankBecomesInput() {
        val activity = newActivity()
        activity.findViewById<Button>(R.id.button_new_blank).performClick()
        val grid = ShadowAlertDialog.getLatestAlertDialog().findViewById<GridView>(R.id.gridview_gallery)
        // The gallery grid holds 35 pictures.
        assertEquals(35, grid.adapter.count)
        // Position 4 is the fifth item, the pic05 described below.
        grid.performItemClick(null, 4, 4)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        val picture = inputImage(editOpened(activity))
        // pic05 is a coloured disc on white
        assertEquals(64, picture.width)
        assertTrue(Color.red(picture.getPixel(32, 32)) < 230)

        // A second activity takes the blank-canvas path: two dialogs in turn are confirmed with
        // their positive buttons.
        val blank = newActivity()
        blank.findViewById<Button>(R.id.button_new_blank).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // AppHost.run(50) lets queued work run, so the second dialog exists before its button is
        // clicked.
        AppHost.run(50)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        val white = inputImage(editOpened(blank))
        // A blank input is 1000 pixels wide and white at its centre.
        assertEquals(1000, white.width)
        assertEquals(Color.WHITE, white.getPixel(500, 500))
    }

    @Test
    fun albumAndCameraPicturesBecomeInputAndDenialIsShown() {
        val app = RuntimeEnvironment.getApplication()
        val activity = newActivity()
        // With both permissions granted, the album and camera buttons start their intents at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // squareImage writes album.jpg. Its 120-pixel width is what identifies the album picture
        // later.
        AlbumProvider.picture = squareImage(File(app.cacheDir, "album.jpg")).path
        Robolectric.setupContentProvider(AlbumProvider::class.java, "media")

        activity.findViewById<Button>(R.id.button_new_album).performClick()
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The item id 7 in the returned URI does not matter, because AlbumProvider answers every
        // query with the same path.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        assertEquals(120, inputImage(editOpened(activity)).width)

        activity.findViewById<Button>(R.id.button_new_camera).performClick()
        val capture = shadowOf(activity).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera is given a content URI from the app's FileProvider to write to, so the result
        // intent carries no data.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("cn.ixsavex.larkm1.fileprovider", output.authority)
        // The capture is simulated by writing an 80 x 60 image to PictureCamera.jpg before the
        // result is delivered. That width is then expected in the edit input.
        writeJpeg(File(app.externalCacheDir, "PictureCamera.jpg"), 80, 60) { it.drawColor(Color.GREEN) }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(80, inputImage(editOpened(activity)).width)

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<Button>(R.id.button_new_album).performClick()
        // The permission callback is called directly with request code 1 and a denial, just as if
        // the user had refused.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.image_text_album_permission_denied),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
