/*
 * Gets the picture to edit from the photo album, the camera, a built-in image or a blank white
 * page. Every source ends in newImageInProcess, which writes an upright copy to newFilePathIn on a
 * background thread and then opens EditActivity under request code 3. Buttons are disabled and the
 * progress bars spin during that work. They are restored only when EditActivity returns result 3,
 * and a positive "forward" value in that result is passed back to HomeActivity with result 2.
 */
package cn.ixsavex.larkm1

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
import android.view.View.SYSTEM_UI_FLAG_VISIBLE
import android.widget.AdapterView.OnItemClickListener
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

private const val TAG = "NewActivity"

class NewActivity : AppCompatActivity() {

    lateinit var uri: Uri

    private val imageProcessClass = ImageProcessClass()
    private val assistProcess = AssistProcess()
    private var context: Context? = null

    /**
     * newFilePathIn and newFilePathEdited come only from the "path_in" and "path_edited" extras.
     * Without extras they stay uninitialised, and newGoEditActivity then throws.
     */
    private lateinit var fileCameraSaveIn : File
    private lateinit var fileGalleryPath : File
    private lateinit var newFilePathIn : File
    private lateinit var newFilePathEdited : File

    private var progressBarNewTop: ProgressBar? = null
    private var progressBarNewBottom: ProgressBar? = null

    private var buttonNewBack: Button? = null
    private var buttonAlbum: Button? = null
    private var buttonCamera: Button? = null
    private var buttonGallery: Button? = null

    private var imageDefaultGalleryReady = false
    /**
     * The camera flow needs both permissions. Missing ones are collected in permissionTemp and
     * requested with code 2.
     */
    private val permissionList = arrayOf(WRITE_EXTERNAL_STORAGE, CAMERA)
    private val permissionTemp = ArrayList<String>()
    private val comingDeviceList = ArrayList<String>()

    private fun getDarkMode(): Boolean {
        // True only when the whole uiMode equals 0x21.
        return applicationContext.resources.configuration.uiMode == 0x21
    }

    private fun setStatusBarTextImgColor(isBlack: Boolean) {
        if (isBlack) {
            window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_VISIBLE
        } else {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so the OR leaves just the light status bar flag.
            window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_VISIBLE or SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 当sdk版本为 >= 21时
            val decorView = window.decorView
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            // 设置状态栏颜色为透明
            window.setStatusBarColor(Color.TRANSPARENT);
            // 设置状态栏文字及图标颜色
            setStatusBarTextImgColor(getDarkMode());
        }

        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_new)

        // externalCacheDir is null when external storage is unavailable, and the !! then throws.
        fileGalleryPath = File(externalCacheDir!!.path + "/GalleryIn.jpg")
        context = applicationContext

        //  ---------------------- fix orientation-------------------
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val bundle = intent.extras
        if (bundle != null) {
            newFilePathIn = File(bundle.getString("path_in")!!)
            newFilePathEdited = File(bundle.getString("path_edited")!!)
            // With "go_edit" the activity goes straight into EditActivity with the existing
            // newFilePathIn, before its own UI is set up.
            if (bundle.getBoolean("go_edit")) {
                val simpleLoad = true
                newGoEditActivity(simpleLoad)
            }
        }

        newPageUiInit()
    }

    private fun newPageUiInit() {

        progressBarNewTop = findViewById(R.id.progressBar_new_top)
        progressBarNewBottom = findViewById(R.id.progressBar_new_bottom)
        // Full bars mean idle. newSetProgressBar switches them to indeterminate while busy.
        progressBarNewTop!!.max = 10000
        progressBarNewTop!!.progress = 10000
        progressBarNewBottom!!.max = 10000
        progressBarNewBottom!!.progress = 10000

        buttonNewBack = findViewById(R.id.button_new_back)
        buttonNewBack?.setOnClickListener {
            val isForeword = 0
            newBackToHomeActivity(isForeword)
        }

        fileCameraSaveIn = File(externalCacheDir!!.path + "/PictureCamera.jpg")
        buttonCamera = findViewById(R.id.button_new_camera)
        buttonAlbum = findViewById(R.id.button_new_album)
        buttonGallery = findViewById(R.id.button_new_blank)

        buttonAlbum?.setOnClickListener {
            // The album button acts only on API 23 and above. There it asks for storage permission
            // (request 1) before opening the picker.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            WRITE_EXTERNAL_STORAGE,
                        ),
                        1,
                    )
                } else {
                    goAlbum()
                }
            }
        }

        buttonCamera?.setOnClickListener {
            // The list is rebuilt on every click, so permissions granted since the last click are
            // no longer requested.
            permissionTemp.clear()
            for (permission in permissionList) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) permissionTemp.add(permission)
            }
            if (permissionTemp.isEmpty()) {
                goCamera()
            } else {
                val requestPermissionArray = permissionTemp.toTypedArray()

                ActivityCompat.requestPermissions(
                    this,
                    requestPermissionArray,
                    2,
                )
            }
        }

        buttonGallery?.setOnClickListener {
            newGalleryViewStart()
        }

    }

    private fun newSetProgressBar(makeVisualable: Boolean) {
        // The update is posted to the UI thread so the background worker in newImageInProcess can
        // call it.
        runOnUiThread {
            progressBarNewTop?.setIndeterminate(makeVisualable)
            progressBarNewBottom?.setIndeterminate(makeVisualable)
            if (!makeVisualable) {
                progressBarNewTop?.progress = 10000
                progressBarNewBottom?.progress = 10000
            }
        }
    }

    private fun newButtonEnable(buttonEnable: Boolean) {

        // Touches the views directly, so it must run on the UI thread.
        buttonNewBack?.isEnabled = buttonEnable
        buttonAlbum?.isEnabled = buttonEnable
        buttonCamera?.isEnabled = buttonEnable
        buttonGallery?.isEnabled = buttonEnable

    }

    private fun goAlbum() {
        if (!imageDefaultGalleryReady) {
            imageDefaultGalleryReady = true
        }
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.type = "image/*"
        // Request 21 is read back in onActivityResult.
        startActivityForResult(intent, 21)//imageInFromAlbum
    }

    private fun goCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(
                this,
                "cn.ixsavex.larkm1.fileprovider",
                fileCameraSaveIn
            )

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(fileCameraSaveIn)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, 22)//imageInFromCamera;
    }

    private fun newGalleryViewStart() {

        val mView = View.inflate(this@NewActivity, R.layout.layout_gallery_gridview, null)
        val gridView = mView.findViewById<GridView>(R.id.gridview_gallery)
        val imageList = ArrayList<Int>()

        // i runs from 1 to 35, so the grid shows pic01 to pic35, 35 images. pic00 is not shown.
        for (i in 1 until 36) {
            var ImageId: Int
            if (i < 10) {
                ImageId = resources.getIdentifier("pic0$i", "drawable", context!!.packageName)
            } else {
                ImageId = resources.getIdentifier("pic$i", "drawable", context!!.packageName)
            }
            imageList.add(ImageId)
        }

        val simpleList: MutableList<Map<String, Any>> = ArrayList()

        for (j in imageList.indices) {
            val map: MutableMap<String, Any> = HashMap()
            map["picId"] = imageList[j]
            simpleList.add(map)
        }

        val adapter = SimpleAdapter(
            this@NewActivity,  // 上下文
            simpleList,  // 数据
            R.layout.layout_gallery_item,  // 样式
            arrayOf("picId"),  // 对应的Map键
            intArrayOf(R.id.imageView_new_image) // 对应的控件
        )

        val builder = AlertDialog.Builder(this@NewActivity)
            .setView(mView)
            .setPositiveButton(
                getString(R.string.text_new_blank)
            ) { _, _ ->
                var resource = -1
                // -1 is the blank-page case. newGalleryInOk then writes a white 1000x1000 image.
                newGalleryInOk(resource)
            }

            .setNeutralButton(
                getString(R.string.text_cancel)
            ) { _, _ -> }

        val alertDialogNewGalleryView = builder.show()

        gridView.adapter = adapter
        gridView.choiceMode = ListView.CHOICE_MODE_SINGLE

        // In single-choice mode the tapped item is checked before this listener runs, so
        // checkedItemPosition is the tapped position.
        gridView.onItemClickListener = OnItemClickListener { _, _, _, _ ->

            if (fileGalleryPath.exists()) {
                fileGalleryPath.delete()
            }
            val checkedItem = gridView.checkedItemPosition
            val resource = imageList[checkedItem]

            newGalleryInOk(resource)
            alertDialogNewGalleryView.dismiss()
        }
    }

    /**
     * Writes the chosen drawable, or a blank white page for a negative id, to fileGalleryPath as
     * JPEG and shows it for confirmation. OK passes that file to newImageInProcess.
     */
    private fun newGalleryInOk(resource: Int) {

        val mView = View.inflate(this@NewActivity, R.layout.layout_new_input, null)
        val imageViewInput = mView.findViewById<ImageView>(R.id.imageView_new_input)

        try {
            if (fileGalleryPath.exists()) {
                fileGalleryPath.delete()
            }

            val fileOutputStream = FileOutputStream(fileGalleryPath)
            val isSuccessOut: Boolean

            if (resource < 0) {
                val bmp = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                canvas.drawColor(Color.WHITE)  //setup background
                isSuccessOut = bmp.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
                if (isSuccessOut) {
                    fileOutputStream.flush()
                    fileOutputStream.close()
                } else {
                    // If compress fails, the method returns without showing the dialog.
                    return
                }
            } else {
                isSuccessOut = BitmapFactory.decodeResource(resources, resource)
                    .compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
                if (isSuccessOut) {
                    fileOutputStream.flush()
                    fileOutputStream.close()
                    Log.i("NewActivity", ".....newGalleryInput   OK.............: $resource")
                } else {
                    return
                }
            }
            imageViewInput.setImageBitmap(BitmapFactory.decodeFile(fileGalleryPath.toString()))

        } catch (e: IOException) {
            // After an IOException the dialog is still shown, without a preview.
            e.printStackTrace()
        }
        val builder = AlertDialog.Builder(this@NewActivity)
            .setView(mView)
            .setPositiveButton(
                getString(R.string.text_ok)
            ) { _, _ ->

                val imagePath = fileGalleryPath.toString()
                newImageInProcess(imagePath)
            }
            .setNeutralButton(
                getString(R.string.text_cancel)
            ) { _, _ -> }
        builder.show()
    }

    @Throws(RemoteException::class)
    fun newImageInProcess(filePathIn: String) {
        // Runs on the UI thread. The buttons stay disabled until onActivityResult handles the
        // return from EditActivity.
        newButtonEnable(false)

        object : Thread() {
            override fun run() {

                newSetProgressBar(true)

                try {
                    // Turns the picked image upright and writes it to newFilePathIn. EditActivity
                    // is started only when that returns true.
                    val isSuccessIn = imageProcessClass.imageProcessSaveInput(
                        filePathIn,
                        newFilePathIn.toString()
                    )
                    if (isSuccessIn) {
                        val simpleLoad = true
                        newGoEditActivity(simpleLoad)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Copies a drawable to fileGalleryPath as JPEG. Returns false when compress fails. IO
     * exceptions propagate to the caller.
     */
    private fun newGalleryInput(resource: Int): Boolean {
        if (fileGalleryPath.exists()) {
            fileGalleryPath.delete()
        }
        val bitmap = BitmapFactory.decodeResource(resources, resource)
        val fileOutputStream = FileOutputStream(fileGalleryPath)

        val isSuccessOut = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)

        if (isSuccessOut) {
            fileOutputStream.flush()
            fileOutputStream.close()

        } else {
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        var isAllRight = true
        when (requestCode) {
            1 -> {
                // Only the storage permission was asked for under code 1, so the first result is
                // the only one.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goAlbum()
                }else{
                    AlertDialog.Builder(this@NewActivity)
                        .setTitle(this.getString(R.string.image_text_album_permission_denied))

                        .setPositiveButton(
                            getString(R.string.text_ok)
                        ) { _, _ -> }
                        .show()
                }
            }
            2 -> {
                for (i in grantResults.indices) {
                    // Any denial cancels the camera. The explanation dialog appears only when the
                    // system says a rationale should be shown, which is not the case after "don't
                    // ask again".
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isAllRight = false
                        val showRequestPermission =
                            ActivityCompat.shouldShowRequestPermissionRationale(this,
                                permissions[i])
                        if (showRequestPermission) {
                            AlertDialog.Builder(this@NewActivity)
                                .setTitle(this.getString(R.string.image_text_camera_permission_denied))

                                .setPositiveButton(
                                    getString(R.string.text_ok)
                                ) { _, _ -> }
                                .show()
                        }
                    }
                }
                if (isAllRight) {
                    goCamera()
                }
            }
            else -> {
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var imageInPath = ""
        var fromWay = ""
        var isForeword = 0
        var isGoBack = false

        // Request 21: the picked content URI is turned into a file path. The !! calls throw on a
        // missing Intent, URI or path.
        if (requestCode == 21 && resultCode == RESULT_OK) {
            val selectImage = data!!.data!!
            imageInPath = GetPhotoFromAlbum.getRealPathFromUri(this, selectImage)!!
            fromWay = "Album"//printOut image from Album;
        } else if (requestCode == 22 && resultCode == RESULT_OK) {
            // From API 24 the camera wrote to a content URI, so the known file path is used.
            // Before that, the file URI's path is the file itself.
            imageInPath = if (Build.VERSION.SDK_INT >= 24) {

                fileCameraSaveIn.toString()

            } else {
                uri.encodedPath!!
            }
            fromWay = "Camera"//printOut image from Camera;
        } else if (requestCode == 3 && resultCode == 3) {

            isForeword = data?.extras!!.getInt("forward")
            isGoBack = true

        }

        super.onActivityResult(requestCode, resultCode, data)

        // Returning from EditActivity re-enables the buttons and stops the spinners. A positive
        // forward value also closes this screen back to HomeActivity.
        if (isGoBack) {
            if (isForeword > 0) {
                newBackToHomeActivity(isForeword)
            }
            newButtonEnable(true)
            newSetProgressBar(false)

        } else if (imageInPath != "") {
            newImageInProcess(imageInPath)
        } else {
            AlertDialog.Builder(this@NewActivity)
                .setTitle(this.getString(R.string.text_warning))
                .setMessage("Image Error from " + fromWay + "!")
                .setPositiveButton(
                    getString(R.string.text_ok)
                ) { _, _ -> }
                .show()
        }
    }

    private fun newGoEditActivity(simpleLoad: Boolean) {
        if (newFilePathIn.exists()) {
            // The image mode is reset to 0, which makes ImageConvertThread do nothing until it is
            // set again.
            Definition.printOutParams.imageMode = 0
            val imageEditedOut = newFilePathEdited.toString()
            // The crop frame is 90% of the stored window width and 60% of its height. A 1080x2340
            // window gives 972x1404.
            val width = (Definition.settingsMainWindow.x * 0.90).toInt()
            val height = (Definition.settingsMainWindow.y * 0.60).toInt()

            EditActivity.startCropImage(
                this@NewActivity,
                3,
                newFilePathIn.toString(),
                imageEditedOut,
                width,
                height,
                simpleLoad
            )

        } else {
            AlertDialog.Builder(this@NewActivity)
                .setTitle(this.getString(R.string.text_warning))
                .setMessage("Image Error!")
                .setPositiveButton(
                    getString(R.string.text_ok)
                ) { _, _ -> }
                .show()
        }
    }

    private fun newBackToHomeActivity(isForward: Int) {
        val intent = Intent(context, HomeActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("forward", isForward)
        intent.putExtras(bundle)

        // Result 2 carries the forward value in its extras.
        setResult(2, intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun simpleListViewStart() {
    }

    override fun onPause() {

        Log.i("NewActivity", "##...onPause is called by Android!")
        assistProcess.assistActivityOnPause()
        super.onPause()
    }

    override fun onResume() {
        Log.i("NewActivity", "##...onResume is called by Android!")
        assistProcess.assistActivityOnResume()
        super.onResume()
    }
}
