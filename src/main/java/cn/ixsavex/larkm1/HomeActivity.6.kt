package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.IOException
import org.jetbrains.anko.selector

class HomeActivity : AppCompatActivity() {

    internal val assistProcess = AssistProcess()
    private var buttonModeOk: Button? = null

    internal var imageViewPrintPreview: ImageView? = null
    internal var buttonModeSelect: Button? = null
    private var imageViewMode: ImageView? = null
    private var textViewModeBrightness: TextView? = null
    private var seekBarModeBrightness: SeekBar? = null
    private var textViewModeContrast: TextView? = null
    private var seekBarModeContrast: SeekBar? = null
    private var textViewModeWhiteClip: TextView? = null
    private var seekBarModeWhiteClip: SeekBar? = null
    private var textViewModeWhiteness: TextView? = null
    private var seekBarModeWhiteness: SeekBar? = null

    internal lateinit var imageService: ImageAidlInterface

    internal lateinit var filePathImagePrint: File
    internal lateinit var filePathImageFinal: File
    internal lateinit var filePathImageEdited: File
    internal lateinit var imageModeNameList: MutableList<String>

    // home connect


    private fun homePageAutoConnectStart() {
        // Polls on a worker thread so the sleeps never block the UI. Total wait is about 200 ms
        // plus ten 100 ms rounds, roughly 1.2 s.
        object : Thread() {
            override fun run() {
                sleep(200)
                imageService.toServiceMsg("ConnectStart")
                var waitTime = 0
                do {
                    sleep(100)
                    // The range is empty when the list is empty, so no index is read then.
                    for (i in 0.rangeTo(Definition.deviceComingList.size - 1)) {
                        // Connects straight away to the first device not in an "OthersOn" state,
                        // and return skips the prompt below.
                        if (!Definition.deviceComingList[i].state.contains("OthersOn")) {
                            homeConnectConfirm(Definition.deviceComingList[i].name)
                            return
                        }
                    }

                    // After ten rounds with no free device, the loop ends and falls through to the
                    // prompt.
                    waitTime++
                    if (Definition.deviceComingList.size > 0) {
                        Log.i(
                            "HomeActivity",
                            "start info: " + Definition.deviceComingList[0].name + ".." + waitTime
                        )
                    } else {
                        Log.i("HomeActivity", "start info: no respond " + waitTime)
                    }
                } while (waitTime < 10)

                // Only devices reported as "OthersOn" are left here. The user is asked before
                // connecting to one of them.
                for (i in 0.rangeTo(Definition.deviceComingList.size - 1)) {
                    if (Definition.deviceComingList[i].state.contains("OthersOn")) {
                        // AlertDialog must be built and shown on the UI thread, not on this
                        // worker.
                        runOnUiThread {
                            AlertDialog.Builder(this@HomeActivity)
                                .setTitle(getString(R.string.text_info))
                                .setMessage(getString(R.string.text_connection_new_other_left) +
                                        " " +
                                        Definition.deviceComingList[i].name +
                                        " " +
                                        getString(R.string.text_connection_new_other_right))
                                .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                                    homeConnectConfirm(Definition.deviceComingList[i].name)
                                }
                                .setNeutralButton(this@HomeActivity.getString(R.string.text_cancel)) { _, _ ->
                                }
                                .show()
                        }
                        // Only the first such device gets a prompt.
                        break
                    }
                }
            }
        }.start()
    }

    // home settings read/save

    private fun homePageSaveSettings() {
        val pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val editor = pref.edit()

        editor.putInt("OutputRate", Definition.printOutParams.speed)
        editor.putInt("OutputSpindle", Definition.printOutParams.laser)
        editor.putInt("OutputDpm", Definition.printOutParams.dpm)
        editor.putInt("OutputPointTime", Definition.printOutParams.time)
        editor.putFloat("OutputSizeX", Definition.printOutParams.size.x)
        editor.putFloat("OutputSizeY", Definition.printOutParams.size.y)
        editor.putString("SETTINGS_SECURITY_CODE", Definition.securityCode)
        // -1 is the "never stored" default read back below. A negative value is not written, so
        // the stored value is kept.
        if(Definition.localDeviceInfo.lastCheckTime>=0){
            editor.putInt("LAST_CHECK_TIME", Definition.localDeviceInfo.lastCheckTime)
        }
        // apply() writes in the background. The keys here must match those read in
        // homePageReadSettings.
        editor.apply()
    }

    private fun homePageReadSettings() {
        val pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)

        Definition.printOutParams.speed = pref.getInt("OutputRate", 1000)
        Definition.printOutParams.laser = pref.getInt("F", 1)
        Definition.printOutParams.dpm = pref.getInt("OutputDpm", 5)
        Definition.printOutParams.time = pref.getInt("OutputPointTime", 1)
        Definition.printOutParams.size = PointF(
                pref.getFloat("OutputSizeX", 50f),
                pref.getFloat("OutputSizeY", 50f)
        )
        Definition.securityCode = pref.getString("SETTINGS_SECURITY_CODE", Definition.securityCode).toString()
        // -1 means no check time has been stored yet.
        Definition.localDeviceInfo.lastCheckTime = pref.getInt("LAST_CHECK_TIME", -1)

    }

    internal fun homePageSaveLastCodeName() {
        val pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val editor = pref.edit()

        editor.putString("CODE_LAST_NAME", Definition.printCodeName)
        editor.apply()
    }

    private fun homePageReadLastCodeName() {
        val pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)

        Definition.printCodeName = pref.getString("CODE_LAST_NAME", Definition.printCodeName).toString()
    }

    // home mode page functions

    private fun homeGoModeActivity(isForeword: Boolean) {

        Definition.homeViewPage = 4
        // The seek bars have no negative range, so signed values are offset by 100. For example,
        // beta -100 becomes progress 0 and beta 0 becomes 100.
        seekBarModeBrightness?.progress = Definition.imageColorParams.beta + 100
        // Contrast is scaled by 100, so alpha 1.0 gives progress 100, which the label shows as 0.
        seekBarModeContrast?.progress = (Definition.imageColorParams.alpha * 100).toInt()
        seekBarModeWhiteClip?.progress = Definition.imageColorParams.clip
        seekBarModeWhiteness?.progress = Definition.imageColorParams.threshold + 100
        textViewModeBrightness?.text = getString(R.string.text_mode_brightness) + ": " + Definition.imageColorParams.beta
        textViewModeContrast?.text = getString(R.string.text_mode_contrast) + ":  " +
                (seekBarModeContrast!!.progress - 100).toString()
        textViewModeWhiteClip?.text = getString(R.string.text_mode_white_clip) + ": " + Definition.imageColorParams.clip
        textViewModeWhiteness?.text = getString(R.string.text_mode_whiteness) + ": " + Definition.imageColorParams.threshold
        homeViewPageUpdate()

        // imageMode 0 means no mode chosen. OK stays disabled until the selector sets one.
        if (Definition.printOutParams.imageMode == 0) {
            buttonModeOk?.isEnabled = false
            if (filePathImageEdited.exists()) {
                modePageImageShow(filePathImageEdited.toString())
                buttonModeSelect?.isEnabled = true
                // Opens the mode selector right away, so the user picks a mode before anything
                // else.
                buttonModeSelect?.callOnClick()
            } else {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_warning))
                        .setMessage(getString(R.string.image_mode_blank_image))
                        .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                        }
                        .show()
                // With no edited image there is nothing to apply a mode to, so selection is
                // blocked too.
                buttonModeSelect?.isEnabled = false
            }
        } else {
            buttonModeOk?.isEnabled = true
            buttonModeSelect?.isEnabled = true
            if (filePathImageFinal.exists()) {
                modePageImageShow(filePathImageFinal.toString())
            }
        }
    }

    private fun modePageSelectInit() {
        buttonModeSelect?.text = getString(R.string.text_mode) + getString(R.string.text_select)

        buttonModeSelect?.setOnClickListener(View.OnClickListener {
            selector(getString(R.string.image_mode_selector), this.imageModeNameList) { _, index ->
                // store the chosen image mode (0 means none chosen yet)
                Definition.printOutParams.imageMode = index + 1
            }
        })
    }

    private fun modePageImageShow(pathIn: String) {
        try {
            // decodeFile returns null instead of throwing when the file can't be decoded, and a
            // null bitmap clears the view.
            val bitmap = BitmapFactory.decodeFile(pathIn)
            imageViewMode!!.setImageBitmap(bitmap)

        } catch (e: IOException) {
            e.printStackTrace()
        }


    }

    private fun modePageConvertOk() {
        modePageImageShow(filePathImageFinal.toString())

        buttonModeOk?.isEnabled = true
        buttonModeSelect?.isEnabled = true
        setProgressBarValue(10001)
        assistProcess.assistProcessResetNewPrint()

    }

    // print related
    private fun homeGoPrintActivity() {

        Definition.homeViewPage = 6
        homeViewPageUpdate()

        // Code type 2 builds its print code from the final image. The other types compare the
        // stored code name with the output params name.
        if (Definition.printCodeType == 2) {
            val splitLine: Space = findViewById(R.id.space_print_opposite)
            splitLine.visibility = View.GONE
            imageViewPrintPreview?.visibility = View.VISIBLE
            // The conversion starts only when no new code is ready yet. Otherwise the existing
            // print image is shown.
            if (!Definition.printNewCodeOk) {
                if (filePathImageFinal.exists()) {
                    printImageShow(filePathImageFinal.toString())
                    printPageImageToCodeStart()
                } else {
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.text_error))
                            .setMessage("Image Error!")
                            .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                            }
                            .show()

                }
            } else {
                printImageShow(filePathImagePrint.toString())
                setProgressBarValue(10001)
            }
        } else if (Definition.printCodeType == 1) {
            val splitLine: Space = findViewById(R.id.space_print_opposite)
            // An empty name is filled from the last saved one before the comparison.
            if (Definition.printCodeName == "") {
                homePageReadLastCodeName()
            }
            // The preview appears only when the output params belong to the current code.
            // Otherwise the split space takes its place.
            if (Definition.printOutParams.name == Definition.printCodeName) {
                splitLine.visibility = View.GONE
                imageViewPrintPreview?.visibility = View.VISIBLE
                printImageShow(filePathImagePrint.toString())
            } else {
                splitLine.visibility = View.VISIBLE
                imageViewPrintPreview?.visibility = View.GONE
            }
        } else {
            val splitLine: Space = findViewById(R.id.space_print_opposite)
            if (Definition.printCodeName == "") {
                homePageReadLastCodeName()
            }
            if (Definition.printOutParams.name == Definition.printCodeName) {
                splitLine.visibility = View.GONE
                imageViewPrintPreview?.visibility = View.VISIBLE
                printImageShow(filePathImagePrint.toString())
            } else {
                splitLine.visibility = View.VISIBLE
                imageViewPrintPreview?.visibility = View.GONE
            }
        }

        printPageViewUpdate()
    }

    private fun printImageShow(pathIn: String) {
        try {

            val bitmap = BitmapFactory.decodeFile(pathIn)
            imageViewPrintPreview!!.setImageBitmap(bitmap)
        } catch (e: IOException) {
            e.printStackTrace()
        }


    }

    private fun printPageImageToCodeStart() {
        // The service call runs on a worker thread so a slow conversion does not block the UI.
        object : Thread() {
            override fun run() {
                // Existence is checked again here because the file may change between the caller's
                // check and this thread running.
                if (filePathImageFinal.exists()) {
                    try {
                        imageService.imageServiceImageToCode(filePathImageFinal.toString())
                    } catch (e: RemoteException) {
                        // A failed remote call is only logged, and no error is shown to the user.
                        e.printStackTrace()
                    }
                }
            }
        }.start()
    }

    internal fun printPageViewUpdate() {
        viewPrintSetText()
        viewPrintSetVisible()
        viewPrintSetButton()
        viewPrintSetColor()
        viewPrintSetWakLock()
    }
}
