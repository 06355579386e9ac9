/*
 * Shows a settings screen where seek bars and a switch tune the print parameters (rate, max and
 * min laser, width, height, dots per mm, time, laser mode), and each change is written straight
 * into Definition.printOutParams. onCreate styles the window, reads the final image path from the
 * intent extras and then calls preparePageUiInit. That method maps stored values onto bar progress
 * using fixed offsets, hides rows according to printCodeType, imageMode and machineType, and
 * records a baseline of size, dpm and laser values before attaching listeners.
 * prepareSizeSelfAdaption keeps width and height at the image's aspect ratio. OK compares the bars
 * with the baseline to decide whether AssistProcess must reset the print, then returns result code
 * 5 to HomeActivity.
 */
package cn.ixsavex.larkm1

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlin.math.roundToInt
import org.jetbrains.anko.textColor

private const val TAG = "PrepareActivity"

class PrepareActivity : AppCompatActivity() {

    /**
     * Receives the pause and resume lifecycle calls, and the reset request when OK finds changed
     * settings.
     */
    private val assistProcess = AssistProcess()
    /**
     * Set only in onCreate, from the "path_final" extra, and it must be set before
     * preparePageUiInit runs, because prepareSizeSelfAdaption reads it during setup.
     */
    private lateinit var filePrepareImageFinal: File
    /**
     * Holds the application context, which prepareBackToHomeActivity uses to build the result
     * intent.
     */
    private var context: Context? = null
    private var textViewTopInfo: TextView? = null
    private var seekBarRate: SeekBar? = null
    private var seekBarLaser: SeekBar? = null
    private var seekBarMinLaser: SeekBar? = null
    private var seekBarWidth: SeekBar? = null
    private var seekBarHeight: SeekBar? = null
    private var seekBarDpm: SeekBar? = null
    private var seekBarTime: SeekBar? = null
    private var textViewRate: TextView? = null
    private var textViewLaser: TextView? = null
    private var textViewMinLaser: TextView? = null
    private var textViewWidth: TextView? = null
    private var textViewHeight: TextView? = null
    private var textViewDpm: TextView? = null
    private var textViewTime: TextView? = null
    private var buttonPrepareBack: Button? = null
    private var buttonOk: Button? = null
    private var switchLaserMode: Switch? = null
    /**
     * Baseline values captured once, at the end of preparePageUiInit. The OK handler compares the
     * bars against them to decide on a reset, and the cancel button in the dialog restores the
     * bars from them.
     */
    private var lastMaxLaser: Int = 1
    private var lastMinLaser: Int = 0
    /**
     * Stores raw bar progress divided by 100, without the 500 offset that the size labels add.
     * Multiplying by 100 and rounding therefore gives back the bar progress that the OK handler
     * compares it with.
     */
    private var lastSize: PointF = PointF(0f,0f)
    private var lastDpm: Int = 0

    // for dark mode
    private fun getDarkMode() : Boolean
    { return applicationContext.resources.configuration.uiMode == 33 }

    /**
     * Assigns the whole systemUiVisibility value rather than adding one flag, so any flag set
     * earlier is replaced. Dark mode clears the light-status-bar flag so the icons draw light;
     * otherwise the flag requests dark icons.
     */
    private fun setStatusBarTextImgColor(dark: Boolean)
    {
        if (dark)
        { window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE }
        else
        { window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR }
    }

    /**
     * Window styling runs before super.onCreate and setContentView, the path extra is read next,
     * and only then is the UI built, because the UI setup already needs the image file.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // statusBarColor exists only from API 21, so the transparent status bar and the icon
        // colour are applied only on those versions.
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            val decorView: View = window.decorView
            val option: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.statusBarColor = Color.TRANSPARENT
            setStatusBarTextImgColor(getDarkMode())
        }

        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // set the view
        setContentView(R.layout.activity_prepare)
        context = applicationContext
        // set Portrait
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // get extra bundles
        val bundle = this.intent.extras
        // Without extras the lateinit file is never assigned, and the later read in
        // prepareSizeSelfAdaption would throw.
        if (bundle != null)
        {
            // The !! throws if the bundle exists but holds no "path_final" string.
            filePrepareImageFinal = File(bundle.getString("path_final")!!)
        }

        // Must come after the file is assigned, since it calls prepareSizeSelfAdaption.
        preparePageUiInit()
    }

    // only called at onCreate
    private fun preparePageUiInit()
    {
        textViewTopInfo = this.findViewById(R.id.textView_prepare_info)
        textViewRate = this.findViewById(R.id.textView_prepare_rate)
        textViewLaser = this.findViewById(R.id.textView_prepare_laser)
        textViewMinLaser = this.findViewById(R.id.textView_prepare_min_laser)
        textViewWidth = this.findViewById(R.id.textView_prepare_width)
        textViewHeight = this.findViewById(R.id.textView_prepare_height)
        textViewDpm = this.findViewById(R.id.textView_prepare_dpm)
        textViewTime = this.findViewById(R.id.textView_prepare_time)
        buttonPrepareBack = this.findViewById(R.id.button_prepare_back)
        buttonOk = this.findViewById(R.id.button_prepare_ok)
        seekBarRate = this.findViewById(R.id.seekBar_prepare_rate)
        seekBarLaser = this.findViewById(R.id.seekBar_prepare_laser)
        seekBarMinLaser = this.findViewById(R.id.seekBar_prepare_min_laser)
        seekBarWidth = this.findViewById(R.id.seekBar_prepare_width)
        seekBarHeight = this.findViewById(R.id.seekBar_prepare_height)
        seekBarDpm = this.findViewById(R.id.seekBar_prepare_dpm)
        seekBarTime = this.findViewById(R.id.seekBar_prepare_time)
        switchLaserMode = this.findViewById(R.id.switch_prepare_laser_mode)

        // Index 0 holds the error text, so imageMode values 1 to 5 index their names directly.
        val arrImageModeStr = listOf(
            getString(R.string.text_error),
            getString(R.string.image_mode_lineGray),
            getString(R.string.image_mode_lineBinary),
            getString(R.string.image_mode_pointGray),
            getString(R.string.image_mode_pointBinary),
            getString(R.string.image_mode_contours),
        )

        // The range check keeps the list index valid; any mode outside 0..5 shows only the error
        // text.
        textViewTopInfo?.text = if (Definition.printOutParams.imageMode in 0..5)
            getString(R.string.text_mode) + ": " + arrImageModeStr[Definition.printOutParams.imageMode]
        else getString(R.string.text_error)

        // Label colours follow the same night check that is used for the status bar.
        if (getDarkMode())
        {
            textViewRate?.textColor = Color.WHITE
            textViewLaser?.textColor = Color.WHITE
            textViewMinLaser?.textColor = Color.WHITE
            textViewWidth?.textColor = Color.WHITE
            textViewHeight?.textColor = Color.WHITE
            textViewDpm?.textColor = Color.WHITE
            textViewTime?.textColor = Color.WHITE
        }
        else
        {
            textViewRate?.textColor = Color.BLACK
            textViewLaser?.textColor = Color.BLACK
            textViewMinLaser?.textColor = Color.BLACK
            textViewWidth?.textColor = Color.BLACK
            textViewHeight?.textColor = Color.BLACK
            textViewDpm?.textColor = Color.BLACK
            textViewTime?.textColor = Color.BLACK
        }

        // set max progress

        // set max Rate
        seekBarRate?.max = 2900 // 3000 - 100
        // set max MaxLaser
        seekBarLaser?.max = 100
        // set max MinLaser
        seekBarMinLaser?.max = 100
        // set max Width
        seekBarWidth?.max = 9500 // 10000 - 500
        // set max Height
        seekBarHeight?.max = 9500 // 10000 - 500
        // set max Dpm
        seekBarDpm?.max = 14 // 15 - 1
        // set max Time
        seekBarTime?.max = 199 // 200 - 1

        // set value on seekbar for default
        seekBarRate?.progress = Definition.printOutParams.speed - 100
        // Progress is the stored value minus the bar's minimum, so the bars cover rate 100–3000,
        // dpm 1–15, time 1–200 and width/height 500–10000 hundredths of a millimetre. For example,
        // dpm 5 becomes progress 4.
        seekBarDpm?.progress = Definition.printOutParams.dpm - 1
        seekBarTime?.progress = Definition.printOutParams.time - 1
        // Millimetres are turned into hundredths and then offset. For example, 20.5 mm gives 2050
        // − 500 = 1550. toInt truncates, so a fraction below one hundredth is dropped.
        seekBarWidth?.progress = (Definition.printOutParams.size.x * 100.0F).toInt() - 500
        // adapt the height to the image ratio
        prepareSizeSelfAdaption("stop", "x",seekBarWidth!!.progress)

        // set dpm
        lastDpm = seekBarDpm?.progress!!

        // set size
        val tempX: Float = seekBarWidth?.progress!!.toFloat()/100.0F
        // Read after prepareSizeSelfAdaption has moved the height bar to match the image ratio, so
        // the baseline holds the adapted height.
        val tempY: Float = seekBarHeight?.progress!!.toFloat()/100.0F
        lastSize = PointF(tempX, tempY)

        // printCodeType 1 hides both notices and the width, height and dpm rows. The other branch
        // keeps size and dpm and chooses the notices from the upload state.
        if (Definition.printCodeType == 1)
        {
            val textViewNotice1: TextView = this.findViewById(R.id.textView_prepare_notice)
            val textViewNotice2: TextView = this.findViewById(R.id.textView_prepare_notice2)

            textViewNotice1.visibility = View.GONE
            textViewNotice2.visibility = View.GONE

            val linearLayoutWidth = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_width)
            val linearLayoutHeight = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_height)
            val linearLayoutDpm = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_dpm)

            linearLayoutWidth.visibility = View.GONE
            linearLayoutHeight.visibility = View.GONE
            linearLayoutDpm.visibility = View.GONE

            // Modes 3 and 4 use the time bar instead of rate and laser mode, so only the time
            // label and value are written here.
            if (Definition.printOutParams.imageMode == 3 || Definition.printOutParams.imageMode == 4)
            {
                // hide rate & layer laser
                val linearLayoutRate = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_rate)
                val linearLayoutLaserMode = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_laser_mode)
                linearLayoutRate.visibility = View.GONE
                linearLayoutLaserMode.visibility = View.GONE
                // set time
                prepareSetProgressTime(seekBarTime!!.progress)
            }
            else
            {
                val linearLayoutTime = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_time)
                linearLayoutTime.visibility = View.GONE

                if (Definition.printOutParams.imageMode == 2)
                {
                    // hide layer laser mode
                    val linearLayoutLaserMode = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_laser_mode)
                    linearLayoutLaserMode.visibility = View.GONE
                }
            }

            // Modes 1 and 3 use a min laser as well. The min is set first and clamped below the
            // stored max, and the max is written only when that leaves the min at 0.
            if (Definition.printOutParams.imageMode == 1 || Definition.printOutParams.imageMode == 3)
            {
                 // 1: max laser
                 // 0: min laser
                 seekBarMinLaser?.progress = prepareSetLaser(0, Definition.printOutParams.minLaser)
                 if (seekBarMinLaser != null && seekBarMinLaser!!.progress == 0)
                 {
                     seekBarLaser?.progress = prepareSetLaser(1, Definition.printOutParams.laser)
                 }
            }
            else
            {
                 val linearLayoutMinLaser = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_min_laser)
                 linearLayoutMinLaser.visibility = View.GONE
            }

            // set rate
            prepareSetProgressRate(seekBarRate!!.progress)
            // set laser
            seekBarLaser?.progress = prepareSetLaser(1, Definition.printOutParams.laser)

        }
        else
        {
            val textViewNotice1: TextView = this.findViewById(R.id.textView_prepare_notice)
            val textViewNotice2: TextView = this.findViewById(R.id.textView_prepare_notice2)

            // The notices appear only once printNewUploadOk is set. Machine type 1 in modes 1 or 3
            // shows the second notice, and every other case shows the first.
            if (!Definition.printNewUploadOk)
            {
                textViewNotice1.visibility = View.GONE
                textViewNotice2.visibility = View.GONE
            }
            else
            {
                if (Definition.machineType == 1)
                {
                    if (Definition.printOutParams.imageMode == 1 || Definition.printOutParams.imageMode == 3)
                    {
                        textViewNotice1.visibility = View.GONE
                        textViewNotice2.visibility = View.VISIBLE
                    }
                    else
                    {
                        textViewNotice1.visibility = View.VISIBLE
                        textViewNotice2.visibility = View.GONE
                    }
                }
                else
                {
                    textViewNotice1.visibility = View.VISIBLE
                    textViewNotice2.visibility = View.GONE
                }
            }

            // Mode 5 hides dpm and time, and rate is the only value initialised here.
            if (Definition.printOutParams.imageMode == 5)
            {
                // hide dpm & time
                val linearLayoutDpm = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_dpm)
                val linearLayoutTime = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_time)
                linearLayoutDpm.visibility = View.GONE
                linearLayoutTime.visibility = View.GONE
                // set rate
                prepareSetProgressRate(seekBarRate!!.progress)
            }
            else
            {
                // Modes 1 and 2 use rate and dpm without time. Mode 2 also hides the laser-mode
                // row.
                if (Definition.printOutParams.imageMode == 1 || Definition.printOutParams.imageMode == 2)
                {
                    // hide time
                    val linearLayoutTime = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_time)
                    linearLayoutTime.visibility = View.GONE
                    // set rate
                    prepareSetProgressRate(seekBarRate!!.progress)
                    // set dpm
                    prepareSetProgressDpm(seekBarDpm!!.progress)
                    if (Definition.printOutParams.imageMode == 2)
                    {
                        // hide layer laser mode
                        val linearLayoutLaserMode = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_laser_mode)
                        linearLayoutLaserMode.visibility = View.GONE
                    }
                }
                else
                {
                    // hide rate & layer laser
                    val linearLayoutRate = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_rate)
                    val linearLayoutLaserMode = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_laser_mode)
                    linearLayoutRate.visibility = View.GONE
                    linearLayoutLaserMode.visibility = View.GONE
                    // set dpm
                    prepareSetProgressDpm(seekBarDpm!!.progress)
                    // set time
                    prepareSetProgressTime(seekBarTime!!.progress)
                }
            }

            // Same min/max laser ordering as in the printCodeType 1 branch.
            if (Definition.printOutParams.imageMode == 1 || Definition.printOutParams.imageMode == 3)
            {
                // 1: max laser
                // 0: min laser
                seekBarMinLaser?.progress = prepareSetLaser(0, Definition.printOutParams.minLaser)
                if (seekBarMinLaser != null && seekBarMinLaser!!.progress == 0)
                {
                    seekBarLaser?.progress = prepareSetLaser(1, Definition.printOutParams.laser)
                }
            }
            else
            {
                // hide min laser
                val linearLayoutMinLaser = this.findViewById<LinearLayout>(R.id.linearLayout_prepare_min_laser)
                linearLayoutMinLaser.visibility = View.GONE
            }

            // set laser
            seekBarLaser?.progress = prepareSetLaser(1, Definition.printOutParams.laser)
            // Adding 500 turns bar progress back into hundredths of a millimetre. For example,
            // progress 1550 gives 2050, shown as 20.5 mm. This rewrites the labels and the
            // Definition size that prepareSizeSelfAdaption already set.
            prepareSetProgressWidth(seekBarWidth!!.progress+500)
            prepareSetProgressHeight(seekBarHeight!!.progress+500)
        }

        // set laser: the baseline is taken once both branches have set the laser bars
        lastMaxLaser = seekBarLaser?.progress!!
        // The baseline is taken only after both branches have finished clamping the laser bars, so
        // it matches what the user sees.
        lastMinLaser = seekBarMinLaser?.progress!!

        // Both drag and release write the same value, so Definition speed always tracks the bar
        // while it moves.
        seekBarRate?.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                prepareSetProgressRate(seekBar!!.progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                prepareSetProgressRate(seekBar!!.progress)
            }
        })

        // While dragging, Definition and the label get the clamped value but the bar itself is
        // left alone. On release the bar snaps to it. For example, with minLaser 30 a drag to 10
        // stores 31, and the bar jumps to 31 when released.
        seekBarLaser?.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                prepareSetLaser(1, seekBar!!.progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar!!.progress = prepareSetLaser(1, seekBar.progress)
            }
        })

        // Mirror of the max bar. The value is clamped to at most laser − 1 while dragging, and the
        // bar snaps to that value on release.
        seekBarMinLaser?.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                 prepareSetLaser(0, seekBar!!.progress)
            }
            override fun onStartTrackingTouch(p0: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar!!.progress = prepareSetLaser(0, seekBar.progress)
            }
        })

        // During a drag only the width follows the finger. The height bar is moved to keep the
        // image ratio only on release ("stop").
        seekBarWidth?.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                prepareSizeSelfAdaption("on", "x",seekBar!!.progress)
            }
            override fun onStartTrackingTouch(p0: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                prepareSizeSelfAdaption("stop", "x",seekBar!!.progress)
            }
        })

        // Same as width with the axes swapped: the height moves freely, and the width is
        // recomputed on release.
        seekBarHeight?.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                prepareSizeSelfAdaption("on", "y",seekBar!!.progress)
            }
            override fun onStartTrackingTouch(p0: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                prepareSizeSelfAdaption("stop", "y",seekBar!!.progress)
            }
        })

        // Writes the dpm label and Definition dpm from progress + 1, on both drag and release.
        seekBarDpm?.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                prepareSetProgressDpm(seekBar!!.progress)
            }
            override fun onStartTrackingTouch(p0: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                prepareSetProgressDpm(seekBar!!.progress)
            }
        })

        // Writes the time label and Definition time from progress + 1, on both drag and release.
        seekBarTime?.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                prepareSetProgressTime(seekBar!!.progress)
            }
            override fun onStartTrackingTouch(p0: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                prepareSetProgressTime(seekBar!!.progress)
            }
        })

        // laser mode
        if (Definition.printOutParams.laserMode)
        {
            // The switch state and its label are both taken from the stored laserMode before the
            // listener is attached, so this setup does not go through the listener.
            switchLaserMode?.isChecked = true
            switchLaserMode?.text = getString(R.string.text_prepare_laser_mode_on)
        }
        else
        {
            switchLaserMode?.isChecked = false
            switchLaserMode?.text = getString(R.string.text_prepare_laser_mode_off)
        }

        // Writes laserMode to Definition immediately. There is no baseline for it, so changing it
        // never makes the OK button request a reset.
        switchLaserMode?.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked)
            {
                Definition.printOutParams.laserMode = true;
                switchLaserMode?.text = getString(R.string.text_prepare_laser_mode_on)
            }
            else
            {
                Definition.printOutParams.laserMode = false;
                switchLaserMode?.text = getString(R.string.text_prepare_laser_mode_off)
            }
        }
        // finished
        buttonOk?.setOnClickListener {
            // A reset is needed unless width, height and dpm all match the baseline. For machine
            // type 1 in modes 1 or 3, max and min laser must match too. For example, with only the
            // max laser moved on machine type 0, doReset ends false.
            var doReset: Boolean = true

            if (seekBarWidth != null &&(lastSize.x*100.0f).roundToInt() == seekBarWidth!!.progress)
            {
                if (seekBarHeight != null && (lastSize.y*100.0f).roundToInt() == seekBarHeight!!.progress)
                {
                    if (seekBarDpm != null && lastDpm == seekBarDpm!!.progress)
                    {
                        doReset = false
                        if (Definition.machineType == 1)
                        {
                            if (Definition.printOutParams.imageMode == 1 || Definition.printOutParams.imageMode == 3)
                            {
                                doReset = true
                                if (seekBarLaser != null && lastMaxLaser == seekBarLaser!!.progress)
                                {
                                    if (seekBarMinLaser != null && lastMinLaser == seekBarMinLaser!!.progress)
                                     {
                                         doReset = false
                                     }
                                }
                            }
                        }
                    }
                }
            }

            // After a new upload has completed, a needed reset is confirmed through a dialog.
            // Without that flag, the reset runs silently.
            if (Definition.printNewUploadOk)
            {
                Log.i("PrepareActivity", "PrepareOK, " + lastSize.x + ", " + lastSize.y + ", " +
                        seekBarWidth?.progress + ", " + seekBarHeight?.progress)

                if (doReset)
                {
                    // OK resets and returns with forward 1. Cancel only moves the bars back to the
                    // baseline. Their listeners then rewrite Definition, and the screen stays
                    // open.
                    AlertDialog.Builder(this)
                        .setTitle("Info")
                        .setMessage("Need to upload again after modifying these settings!")
                        .setPositiveButton(getString(R.string.text_ok)) { dialog, which ->
                            assistProcess.assistProcessResetNewPrint()
                            prepareBackToHomeActivity(1)
                        }
                        .setNeutralButton("Cancel, restore these settings") { dialog, which ->
                            seekBarDpm?.progress = lastDpm
                            seekBarWidth?.progress = (lastSize.x*100.0f).roundToInt()
                            seekBarHeight?.progress = (lastSize.y*100.0f).roundToInt()
                            seekBarLaser?.progress = lastMaxLaser
                            seekBarMinLaser?.progress = lastMinLaser
                        }
                        .show()
                }
                else
                {
                    prepareBackToHomeActivity(1)
                }
            }
            else
            {
                // Without a completed upload, a reset is requested only when settings changed, and
                // the screen returns in either case.
                if (doReset) { assistProcess.assistProcessResetNewPrint() }

                prepareBackToHomeActivity(1)
            }

        }

        // back
        buttonPrepareBack?.setOnClickListener {
            // setResult and return
            prepareBackToHomeActivity(0)
        }

    }

    // keeps width and height at the image ratio, each between 500 and 10000
    private fun prepareSizeSelfAdaption(type: String, dir: String, progress: Int)
    {
        // Does nothing if the image file is missing. Otherwise the bitmap is decoded again on each
        // call, including every drag step.
        if (filePrepareImageFinal.exists())
        {
            val bitmap = BitmapFactory.decodeFile(filePrepareImageFinal.toString())

            // Integer maths in hundredths of a millimetre. Example: a 1000×4000 image with width
            // progress 2500 gives sizeX 3000 and sizeY 12000, which is above 10000. sizeX is then
            // pulled back to 1000·10000/4000 = 2500, the bar is set to 2000, and sizeY becomes
            // 10000.
            if (dir == "x")
            {
                // width
                var maxSize = 10000
                var sizeX = progress + 500
                var sizeY = (bitmap.height * sizeX) / bitmap.width

                if (sizeY > maxSize)
                {
                    sizeX = (bitmap.width * maxSize) / bitmap.height
                    // Moving the bar here fires the width listener again with the corrected
                    // progress. That value now fits, so the nested call makes no further change.
                    seekBarWidth?.progress = sizeX - 500
                    sizeY = maxSize
                }
                else if (sizeY < 500)
                {
                    sizeX = (bitmap.width * 500) / bitmap.height
                    seekBarWidth?.progress = sizeX - 500
                    sizeY = 500
                }

                prepareSetProgressWidth(sizeX)

                // Only on release does the height bar follow. Setting its progress fires the
                // height listener in "on" mode, which recomputes the height alone.
                if (type == "stop")
                {
                    seekBarHeight?.progress = sizeY - 500
                    prepareSetProgressHeight(sizeY)
                }
            }
            else
            {
                // height
                var maxSize = 10000
                var sizeY = progress + 500
                // Mirror of the width case. Example: a 4000×1000 image with height 3000 gives
                // sizeX 12000, so sizeY becomes 1000·10000/4000 = 2500 and sizeX becomes 10000.
                var sizeX = (bitmap.width * sizeY) / bitmap.height

                if (sizeX > maxSize)
                {
                    sizeY = (bitmap.height * maxSize) / bitmap.width
                    seekBarHeight?.progress = sizeY - 500
                    sizeX = maxSize
                }
                else if (sizeX < 500)
                {
                    sizeY = (bitmap.height * 500) / bitmap.width
                    seekBarHeight?.progress = sizeY - 500
                    sizeX = 500
                }

                prepareSetProgressHeight(sizeY)

                // Only on release is the width bar moved to match the new height.
                if (type == "stop")
                {
                    seekBarWidth?.progress = sizeX - 500
                    prepareSetProgressWidth(sizeX)
                }
            }
        }
    }

    /**
     * type > 0 sets the max laser and otherwise the min. Each branch clamps the value, stores it
     * in Definition, updates its label and returns it for the caller to put on the bar. Keeping
     * min < max is what makes the two bars stay ordered.
     */
    private fun prepareSetLaser(type: Int, progress: Int): Int {

        var laserVal = 0

        // In modes 1 and 3 the max is held at least at minLaser + 1, and in other modes at least
        // 1. For example, minLaser 40 with progress 20 gives 41.
        if (type > 0) // max laser
        {
            if (Definition.printOutParams.imageMode == 1
                || Definition.printOutParams.imageMode == 3)
            {
                // keep max laser above min laser
                if (progress < Definition.printOutParams.minLaser + 1)
                {
                    laserVal = Definition.printOutParams.minLaser + 1
                }
                else
                {
                    laserVal = progress
                }
            }
            else
            {
                if (progress <= 0)
                {
                    laserVal = 1
                }
                else
                {
                    laserVal = progress
                }
            }

            Definition.printOutParams.laser = laserVal
            textViewLaser?.text = getString(R.string.text_max_laser) + ": " + Definition.printOutParams.laser.toString() + " %"
            return Definition.printOutParams.laser
        }
        else // min laser
        {
            // min laser stays below max laser
            if (Definition.printOutParams.laser - 1 < 0)
            {
                laserVal = 0
            }
            else
            {
                if (progress > Definition.printOutParams.laser - 1)
                {
                    laserVal = Definition.printOutParams.laser - 1
                }
                else
                {
                    laserVal = progress
                }
            }

            Definition.printOutParams.minLaser = laserVal
            textViewMinLaser?.text = getString(R.string.text_min_laser) + ": " + Definition.printOutParams.minLaser.toString() + " %"
            return Definition.printOutParams.minLaser
        }

    }

    /**
     * The bar offset is 100, so progress 0 means 100 mm/min and progress 2900 means 3000.
     */
    private fun prepareSetProgressRate(progress: Int) {
        val valRate = progress + 100
        textViewRate?.text = getString(R.string.text_rate) + ": " + valRate.toString() + " mm/min"
        Definition.printOutParams.speed = valRate
    }

    /**
     * Takes hundredths of a millimetre with the 500 offset already added, not raw bar progress.
     * For example, 2050 is stored as 20.5 mm.
     */
    private fun prepareSetProgressWidth(progress: Int)
    {
        // transfer to actual size
        Definition.printOutParams.size.x = progress/100.0F;
        // set actual size
        textViewWidth?.text = getString(R.string.text_width) + ": " + Definition.printOutParams.size.x.toString() + " mm"
    }

    /**
     * Same unit as the width: the input 500 is stored as 5.0 mm.
     */
    private fun prepareSetProgressHeight(progress: Int) {
        // transfer to actual size
        Definition.printOutParams.size.y = progress/100.0F;
        // set actual size
        textViewHeight?.text = getString(R.string.text_height) + ": " + Definition.printOutParams.size.y.toString() + " mm"
    }

    /**
     * The offset is 1, so progress 0–14 gives 1–15 dots/mm.
     */
    private fun prepareSetProgressDpm(progress: Int) {
        val valDpm = progress + 1
        textViewDpm?.text = getString(R.string.text_dpm) + ": " + valDpm.toString() + " dots/mm"
        Definition.printOutParams.dpm = valDpm
    }

    /**
     * The offset is 1, so progress 0–199 gives 1–200 ms.
     */
    private fun prepareSetProgressTime(progress: Int) {
        val valTime = progress + 1
        textViewTime?.text = getString(R.string.text_time) + ": " + valTime.toString() + " ms"
        Definition.printOutParams.time = valTime
    }

    /**
     * Returns result code 5 with a "forward" extra, which is 1 from OK and 0 from Back, and then
     * finishes this activity.
     */
    private fun prepareBackToHomeActivity(forward: Int)
    {
        val intentBack = Intent(context, HomeActivity::class.java)
        // pass tag
        val bundle = Bundle()
        bundle.putInt("forward", forward)
        intentBack.putExtras(bundle)
        // The caller tells this result apart by code 5 and by the "forward" value.
        setResult(5, intentBack)
        this.finish()
    }

    override fun onDestroy() {
        Log.i("PrepareActivity", "##...onDestroy is called by Android!")
        super.onDestroy()
    }

    override fun onPause() {
        // AssistProcess is notified before super.onPause.
        assistProcess.assistActivityOnPause()
        Log.i("PrepareActivity", "##...onPause is called by Android!")
        super.onPause()
    }

    override fun onResume() {
        // AssistProcess is notified before super.onResume.
        assistProcess.assistActivityOnResume()
        Log.i("PrepareActivity", "##...onResume is called by Android!")
        super.onResume()
    }

}
