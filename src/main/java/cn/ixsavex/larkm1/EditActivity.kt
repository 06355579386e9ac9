/*
 * Runs an image editing screen. It reads the input and output paths from the launching intent,
 * sets up the ImageEditorView, and, once that view is laid out, decodes a downsampled bitmap on an
 * AsyncTask and hands it to the view. Buttons reset the transform, show a square clip area, add
 * text through a dialog, or ask the view to clip and save to the output path. Saving finishes with
 * result code 3 toward HomeActivity, and back finishes with result code 3 toward NewActivity. Text
 * items live in the shared Definition.editTextList, which both the dialog and a polling thread
 * work on.
 */
package cn.ixsavex.larkm1

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

private const val TAG = "EditActivity"
@Suppress("DEPRECATION")
class EditActivity : AppCompatActivity() {
    private var context: Context? = null

    private var imageViewView: ImageView? = null

    private var buttonEditBack: Button? = null
    private var buttonOk: Button? = null
    private var buttonReset: Button? = null
    private var buttonClip: Button? = null
    private var buttonText: Button? = null
    private var textViewTitle: TextView? = null

    /**
     * Set to 1 by editImageInOk after a successful decode and to 2 in every other case; 0 means
     * that method has not run.
     */
    private var editImageInState = 0
    private lateinit var filePathImageIn: File

    private var inputPath = ""
    private var outputPath = ""
    /**
     * Scale limits handed to the editor view; the 90 defaults for the clip size apply only when
     * the intent carries no extras.
     */
    private var maxScale = 2f
    private var minScale = .5f
    private var clipWidth = 90
    private var clipHeight = 90

    private var assistProcess= AssistProcess()

    /**
     * True only when uiMode equals exactly night-yes combined with the normal UI type, so any
     * other UI type bit set alongside night mode gives false.
     */
    private fun getDarkMode(): Boolean {
        val currentNightMode = applicationContext.resources.configuration.uiMode
        return currentNightMode == (Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL)
    }

    /**
     * In dark mode the light-status-bar flag is cleared so the icons draw light; otherwise that
     * flag makes them draw dark. Each assignment replaces every flag, including LAYOUT_STABLE from
     * onCreate.
     */
    private fun setStatusBarTextImgColor(isBlack: Boolean) {
        if (isBlack) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // statusBarColor exists only from API 21, so the window styling is guarded and applied
        // before super.onCreate.
        if (Build.VERSION.SDK_INT >= 21) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.statusBarColor = Color.TRANSPARENT
            setStatusBarTextImgColor(getDarkMode())
        }

        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_edit)
        context = this.applicationContext
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The intent must be read first, because initImageEditorView passes the paths and clip
        // size that handleIntentData fills in.
        handleIntentData()
        initImageEditorView()
        editPageUiInit()
    }

    private fun editPageUiInit() {
        textViewTitle = findViewById(R.id.textView_edit_title)
        textViewTitle?.visibility = View.GONE
        buttonEditBack = findViewById(R.id.button_edit_back)
        buttonOk = findViewById(R.id.button_edit_ok)
        buttonReset = findViewById(R.id.button_edit_reset)
        buttonClip = findViewById(R.id.button_edit_clip)
        buttonText = findViewById(R.id.button_edit_text)

        buttonEditBack?.setOnClickListener { editBackToNewActivity() }

        buttonOk?.setOnClickListener {
            // Saving runs inside the view; the screen closes from the onImageFinishedSav listener
            // registered in initImageEditorView.
            findViewById<ImageEditorView>(R.id.imageEditorView).clipAndSaveImage(outputPath)
        }

        buttonReset?.setOnClickListener {
            // Reset restores the identity matrix and scale 1, hides the clip area by zeroing its
            // size, and drops every shared text item.
            findViewById<ImageEditorView>(R.id.imageEditorView).setTransMatrix(Matrix())
            findViewById<ImageEditorView>(R.id.imageEditorView).setScale(1.0f)
            onImageEditClip(false)
            if (Definition.editTextList.size > 0) {
                Definition.editTextList.clear()
            }
        }

        buttonClip?.setOnClickListener {
            onImageEditClip(true)
        }

        buttonText?.setOnClickListener {
            onTextInImageEdit(-1)
        }
        onTextEditingCheckThreadStart()
    }

    private fun editImageShow(pathIn: String) {
        try {
            val bitmap = BitmapFactory.decodeFile(pathIn)
            imageViewView!!.setImageBitmap(bitmap)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun handleIntentData(){
        val bundle = intent.extras
        if (bundle != null) {
            // Both path extras are required when extras exist; a missing one throws through the
            // non-null assertion.
            inputPath = bundle.getString(EditActivity.INPUT_PATH)!!
            outputPath = bundle.getString(EditActivity.OUTPUT_PATH)!!
            // The clip size comes from the view's current size, not from the CLIP_WIDTH and
            // CLIP_HEIGHT extras.
            clipWidth = findViewById<ImageEditorView>(R.id.imageEditorView).width
            clipHeight = findViewById<ImageEditorView>(R.id.imageEditorView).height
            val clientIsForeword = bundle.getBoolean("isForeword")
            // A forward entry clears the shared text items, color parameters and print image mode,
            // so state from an earlier session is not reused.
            if(clientIsForeword){
                Definition.editTextList.clear()
                Definition.imageColorParams = ImageColorItem(1.0f, 0, 0, 0)
                Definition.printOutParams.imageMode = 0
            }
        }
    }

    private fun initImageEditorView() {
        findViewById<ImageEditorView>(R.id.imageEditorView).clipWidth = clipWidth
        findViewById<ImageEditorView>(R.id.imageEditorView).clipHeight = clipHeight
        findViewById<ImageEditorView>(R.id.imageEditorView).setMinScale(minScale)
        findViewById<ImageEditorView>(R.id.imageEditorView).setMaxScale(maxScale)
        findViewById<ImageEditorView>(R.id.imageEditorView).setFileInPath(inputPath)
        findViewById<ImageEditorView>(R.id.imageEditorView).setOnSaveClipImageListener(object : ImageEditorView.OnSaveClipImageListener {
            // Returns result code 3 with forward=1 aimed at HomeActivity, then closes the screen.
            override fun onImageFinishedSav() {
                val intent = Intent(context, HomeActivity::class.java)
                val bundle = Bundle()
                bundle.putInt("forward", 1)
                intent.putExtras(bundle)
                setResult(3, intent)
                finish()
            }
        })
        // Posting delays decoding until after layout, so the view's width and height used for
        // downsampling are available.
        findViewById<ImageEditorView>(R.id.imageEditorView).post { decodeImage() }
    }

    private fun decodeImage() {
        // An AsyncTask instance runs once; a second call here would throw IllegalStateException.
        loadImageTask.execute()
    }

    private val loadImageTask = object : AsyncTask<Void?, Void?, Bitmap?>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): Bitmap? {
            val opts = BitmapFactory.Options()
            // The first pass reads only the image dimensions into opts and allocates no pixels.
            opts.inJustDecodeBounds = true
            val pfdParcel = contentResolver.openFileDescriptor(Uri.fromFile(File(inputPath)), "r")
            val fd = pfdParcel!!.fileDescriptor
            try {
                val bufferedInputStream = BufferedInputStream(FileInputStream(fd))
                // Marking with available() as the read limit lets reset() rewind the same buffered
                // stream for the real decode.
                bufferedInputStream.mark(bufferedInputStream.available())
                BitmapFactory.decodeStream(bufferedInputStream, null, opts)
                opts.inSampleSize = calculateInSampleSize(
                    opts,
                    findViewById<ImageEditorView>(R.id.imageEditorView).width,
                    findViewById<ImageEditorView>(R.id.imageEditorView).height
                )
                opts.inJustDecodeBounds = false
                // Rewinds to the mark so the second decode reads the image from its first byte.
                bufferedInputStream.reset()
                var bitmap: Bitmap? = null
                bitmap =
                    BitmapFactory.decodeStream(bufferedInputStream, null, opts)
                bufferedInputStream.close()
                return bitmap
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The descriptor is released on success and on failure alike.
                pfdParcel.close()
            }
            return null
        }

        // Doubles the sample size until both halved dimensions fit the view. For example, a
        // 4000x3000 image and a 1080x1500 view give 2 (2000x1500, still too wide) and then 4
        // (1000x750), so the result is 4.
        private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int
        ): Int {
            var width = options.outWidth
            var height = options.outHeight
            var inSampleSize = 1
            while (width > reqWidth || height > reqHeight) {
                inSampleSize *= 2
                width /= 2
                height /= 2
            }
            return inSampleSize
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            // A failed decode passes null through to the view.
            findViewById<ImageEditorView>(R.id.imageEditorView).setImageBitmap(result)
        }
    }

    private fun onImageEditClip(clipStart: Boolean){
        // Showing the clip makes a square 90% of the view width, for example 972x972 on a
        // 1080-pixel view; hiding it sets both sides to 0.
        if (clipStart) {
            findViewById<ImageEditorView>(R.id.imageEditorView).clipWidth =
                (findViewById<ImageEditorView>(R.id.imageEditorView).width * 0.9).toInt()
            findViewById<ImageEditorView>(R.id.imageEditorView).clipHeight =
                findViewById<ImageEditorView>(R.id.imageEditorView).clipWidth
        } else {
            findViewById<ImageEditorView>(R.id.imageEditorView).clipWidth = 0
            findViewById<ImageEditorView>(R.id.imageEditorView).clipHeight = 0
        }
    }

    /**
     * An index of -1 adds a new text item, and an index within the list edits that item.
     */
    private fun onTextInImageEdit(textInCount: Int){
        val dialog: AlertDialog.Builder = AlertDialog.Builder(this)
        val viewSettings = View.inflate(this, R.layout.layout_text_in, null)

        var sizeNum = 100

        val editTextTextIn = viewSettings.findViewById<EditText>(R.id.editText_edit_text_in)
        val editTextSize = viewSettings.findViewById<EditText>(R.id.editText_edit_size)
        val textViewSize = viewSettings.findViewById<TextView>(R.id.textView_edit_size)

        // An existing item pre-fills the text and size fields; a new item shows the default size
        // of 100.
        if((textInCount >= 0) && (Definition.editTextList.size >= (textInCount + 1))) {
            editTextTextIn.setText(Definition.editTextList[textInCount].text)
            editTextSize.setText(Definition.editTextList[textInCount].size.toString())
        }else{
            editTextSize.setText(sizeNum.toString())
        }

        textViewSize.setText("Text size: ")

        dialog.setTitle("Text input")
        dialog.setView(viewSettings)

        dialog.setPositiveButton("Ok") { _, _ ->
            val textIn = editTextTextIn.text.toString()
            val textInLen = textIn.length
            // Confirming empty text discards a new item and deletes an existing one.
            if (textInLen > 0) {
                val sizeStr = editTextSize.text
                val sizeStrLen = sizeStr.length
                // An empty size field keeps 100. Other values are clamped to 50..500, so "20"
                // becomes 50 and "750" becomes 500.
                if(sizeStrLen > 0){
                    // A number too long for an Int is too large as well, so it is clamped to 500.
                    sizeNum = sizeStr.toString().toIntOrNull() ?: 500
                    if(sizeNum < 50){
                        sizeNum = 50;
                    }else if(sizeNum > 500){
                        sizeNum = 500;
                    }
                }
                if (textInCount < 0) {
                    // New items are appended with all four points at the origin.
                    Definition.editTextList.add(TextInImageItem(editTextTextIn.text.toString(), sizeNum,
                        PointF(0f, 0f),PointF(0f, 0f),PointF(0f, 0f),PointF(0f, 0f)))
                }else if(Definition.editTextList.size >= (textInCount + 1)){
                    Definition.editTextList[textInCount].text = editTextTextIn.text.toString()
                    Definition.editTextList[textInCount].size = sizeNum
                }
            } else {
                if (textInCount >= 0) {
                    Definition.editTextList.removeAt(textInCount)
                }
            }
        }

        dialog.setNegativeButton("Cancel") { _, _ ->
        }
        dialog.show()
    }

    // Polls the editor view and opens the text dialog for a tapped text item, until the screen is
    // destroyed
    private fun onTextEditingCheckThreadStart() {
        val mThread: Thread = object : Thread() {
            override fun run() {
                // Checks every 100 ms off the UI thread; a triggered index of 0 or more means the
                // view reported a tapped text item.
                while (!isDestroyed) {
                    sleep(100)

                    if (findViewById<ImageEditorView>(R.id.imageEditorView).getOnTextInImageTriggeredCount() >= 0) {
                        runOnUiThread {
                            onTextInImageEdit(findViewById<ImageEditorView>(R.id.imageEditorView).getOnTextInImageTriggeredCount())
                            // Resetting to -1 stops later polls from reopening the dialog for the
                            // same tap.
                            findViewById<ImageEditorView>(R.id.imageEditorView).setOnTextInImageTriggeredCount(-1)
                        }
                    }
                }
            }
        }
        mThread.start()
    }

    private fun editImageInOk(editImageInStateParamIn: Boolean) {
        if (editImageInStateParamIn) {
            if (filePathImageIn.exists()) {
                val bitmap = BitmapFactory.decodeFile(filePathImageIn.toString())
                imageViewView!!.setImageBitmap(bitmap)
                editImageInState = 1
                return
            }
        }
        editImageInState = 2
    }

    private fun editGetServiceMsg(msgParam: String) {
        if (msgParam == "InputOk") {
            editImageInOk(true)
        } else if (msgParam == "InputFail") {
            editImageInOk(false)
        }
    }

    private fun editBackToNewActivity() {
        val intent = Intent(context, NewActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("forward", 0)
        intent.putExtras(bundle)
        // Back sends result code 3 with forward=0 aimed at NewActivity, then closes the screen.
        setResult(3, intent)
        finish()
    }

    override fun onPause() {
        Log.i(TAG, "##...onPause is called by Android!")
        // assistProcess is notified before super.onPause and, in onResume, before super.onResume.
        assistProcess.assistActivityOnPause()
        super.onPause()
    }

    override fun onResume() {
        assistProcess.assistActivityOnResume()
        Log.i(TAG, "##...onResume is called by Android!")
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        const val INPUT_PATH = "input_path"
        const val OUTPUT_PATH = "output_path"
        const val CLIP_WIDTH = "clip_width"
        const val CLIP_HEIGHT = "clip_height"
        const val MAX_SCALE = "max_scale"
        const val MIN_SCALE = "min_scale"

        /**
         * The caller receives the result in onActivityResult under requestCode; passing isForeword
         * as true resets the shared edit state on entry.
         */
        fun startCropImage(
            context: Activity, requestCode: Int,
            inputPath: String, outputPath: String,
            clipWidth: Int, clipHeight: Int, isForeword: Boolean
        ) {
            val intent = Intent(context, EditActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(CLIP_WIDTH, clipWidth)
            bundle.putInt(CLIP_HEIGHT, clipHeight)
            bundle.putString(INPUT_PATH, inputPath)
            bundle.putString(OUTPUT_PATH, outputPath)
            bundle.putBoolean("isForeword", isForeword)
            intent.putExtras(bundle)
            context.startActivityForResult(intent, requestCode)
        }
    }
}
