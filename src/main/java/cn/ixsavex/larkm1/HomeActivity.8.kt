package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.RemoteException
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

class HomeActivity : AppCompatActivity() {
    private var progressBarTop: ProgressBar? = null
    private var progressBarBottom: ProgressBar? = null
    internal var imageViewPrintPreview: ImageView? = null
    private var textViewPrintProgress: TextView? = null
    private var textViewPrintTimeRun: TextView? = null
    private var textViewPrintTimeEstimated: TextView? = null
    private var textViewPrintMain: TextView? = null
    private var textViewPrintInfoMode: TextView? = null
    private var textViewPrintInfoSize: TextView? = null
    private var textViewPrintInfoDpm: TextView? = null
    private var textViewPrintInfoLaser: TextView? = null
    private var textViewPrintInfoRate: TextView? = null

    private var context: Context? = null
    internal lateinit var imageService: ImageAidlInterface

    private var dialogCalibration: Dialog? = null
    private lateinit var viewCalibration: View

    private fun viewPrintSetColor() {
        // States 4, 12 and 14 colour every print field yellow, and 15, 23 and 24 red. Every other
        // state, including 0 and the calibration state 22, falls through to green.
        when (Definition.systemState) {
            4, 12, 14 -> {
                textViewPrintMain?.setTextColor(Color.YELLOW)
                textViewPrintProgress?.setTextColor(Color.YELLOW)
                textViewPrintTimeRun?.setTextColor(Color.YELLOW)
                textViewPrintTimeEstimated?.setTextColor(Color.YELLOW)
                textViewPrintInfoMode?.setTextColor(Color.YELLOW)
                textViewPrintInfoSize?.setTextColor(Color.YELLOW)
                textViewPrintInfoDpm?.setTextColor(Color.YELLOW)
                textViewPrintInfoRate?.setTextColor(Color.YELLOW)
                textViewPrintInfoLaser?.setTextColor(Color.YELLOW)
            }
            15, 23, 24 -> {
                textViewPrintMain?.setTextColor(Color.RED)
                textViewPrintProgress?.setTextColor(Color.RED)
                textViewPrintTimeRun?.setTextColor(Color.RED)
                textViewPrintTimeEstimated?.setTextColor(Color.RED)
                textViewPrintInfoMode?.setTextColor(Color.RED)
                textViewPrintInfoSize?.setTextColor(Color.RED)
                textViewPrintInfoDpm?.setTextColor(Color.RED)
                textViewPrintInfoRate?.setTextColor(Color.RED)
                textViewPrintInfoLaser?.setTextColor(Color.RED)
            }
            else -> {
                textViewPrintMain?.setTextColor(Color.GREEN)
                textViewPrintProgress?.setTextColor(Color.GREEN)
                textViewPrintTimeRun?.setTextColor(Color.GREEN)
                textViewPrintTimeEstimated?.setTextColor(Color.GREEN)
                textViewPrintInfoMode?.setTextColor(Color.GREEN)
                textViewPrintInfoSize?.setTextColor(Color.GREEN)
                textViewPrintInfoDpm?.setTextColor(Color.GREEN)
                textViewPrintInfoRate?.setTextColor(Color.GREEN)
                textViewPrintInfoLaser?.setTextColor(Color.GREEN)
            }
        }
    }

    /**
     * Value is in hundredths of a percent. Below 0 switches both bars to indeterminate. Above
     * 10000 makes them determinate and full. 0..10000 is shown as is. The out-of-range branches
     * leave the text fields untouched.
     */
    internal fun setProgressBarValue(value: Int) {
        when {
            value < 0 -> {
                setProgressBarMode(true)
            }
            value > 10000 -> {
                setProgressBarMode(false)
            }
            else -> {
                // These two lines only set progress. They do not clear indeterminate mode, so a
                // bar left spinning by a negative value keeps spinning until a value above 10000
                // arrives.
                progressBarBottom!!.progress = value
                progressBarTop!!.progress = value
                // Formats hundredths as a percentage with two decimals, e.g. 1234 -> "12.34 %", 5
                // -> "0.05 %", 10000 -> "100.00 %".
                val z = "" + value/100 +"."+ (value%100).toString().padStart(2, '0') +" %"
                if (textViewPrintProgress != null) {
                    textViewPrintProgress!!.text = z
                }
                if (textViewPrintTimeRun != null) {
                    textViewPrintTimeRun!!.text = Definition.msgRunTime
                }
                val t = getString(R.string.text_time_total) + ": " + Definition.msgTotalTime +
                        " | " + getString(R.string.text_time_remain) + ": " + Definition.msgRemainTime
                if (textViewPrintTimeEstimated != null) {
                    textViewPrintTimeEstimated!!.text = t
                }
            }
        }
    }

    private fun setProgressBarMode(isIndeterminate: Boolean) {
        // Safe calls make this a no-op for any bar not yet bound.
        progressBarTop?.isIndeterminate = isIndeterminate
        progressBarBottom?.isIndeterminate = isIndeterminate
        if (!isIndeterminate) {
            progressBarTop?.progress = 10000
            progressBarBottom?.progress = 10000
        }
    }

    /**
     * Returns false after showing the warning. The OK button only dismisses the dialog and does
     * nothing else.
     */
    private fun printPageConnectionCheck():Boolean{
        if(Definition.udpConnectOk){
            return true
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.text_warning))
            .setMessage("No device connected!\nPress Option and Connection to connect.")
            .setPositiveButton(getString(R.string.text_ok),DialogInterface.OnClickListener { _, _ ->  })
            .show()
        return false
    }

    private fun printPageStart() {
        try {
            // The order matters. 10001 takes the bars out of indeterminate mode, which the
            // in-range branch never does. Then 0 empties them and writes "0.00 %" and the time
            // fields.
            setProgressBarValue(10001)
            setProgressBarValue(0)
            imageService.toServicePrintStart()
        } catch (exception: RemoteException) {
            exception.printStackTrace()
        }
    }

    private fun printPagePreviewPaint(){

        // Bars spin while the preview is painted on a separate thread.
        setProgressBarValue(-1)
        val paintView = PaintView()
        // Uses the view's current width and height, which are 0 if it has not been laid out yet.
        paintView.paintViewPreview(imageViewPrintPreview!!.width, imageViewPrintPreview!!.height)
        val printPagePreviewPaintThread = PrintPagePreviewPaintThread(paintView, this)
        printPagePreviewPaintThread.start()
    }

    private fun homeSetCalibration() {
        // Calibration runs in state 22, and the dismiss listener puts it back to 0.
        Definition.systemState = 22

        viewCalibration = View.inflate(this, R.layout.layout_calibrate, null)
        val imageView = viewCalibration.findViewById<ImageView>(R.id.imageView_calibrate_name)
        val textViewMsg = viewCalibration.findViewById<TextView>(R.id.textView_calibrate_info)
        val buttonUp = viewCalibration.findViewById<Button>(R.id.button_calibrate_up)
        val buttonDown = viewCalibration.findViewById<Button>(R.id.button_calibrate_down)
        val buttonRight = viewCalibration.findViewById<Button>(R.id.button_calibrate_right)
        val buttonLeft = viewCalibration.findViewById<Button>(R.id.button_calibrate_left)
        val textViewFunc = viewCalibration.findViewById<TextView>(R.id.textView_calibrate_func)
        val buttonFunc0 = viewCalibration.findViewById<Button>(R.id.button_calibrate_func0)
        val buttonFunc1 = viewCalibration.findViewById<Button>(R.id.button_calibrate_func1)
        val buttonFunc2 = viewCalibration.findViewById<Button>(R.id.button_calibrate_func2)
        val buttonFunc3 = viewCalibration.findViewById<Button>(R.id.button_calibrate_func3)
        val buttonFunc4 = viewCalibration.findViewById<Button>(R.id.button_calibrate_func4)
        val buttonFunc5 = viewCalibration.findViewById<Button>(R.id.button_calibrate_func5)
        val buttonFunc6 = viewCalibration.findViewById<Button>(R.id.button_calibrate_func6)
        val buttonFunc7 = viewCalibration.findViewById<Button>(R.id.button_calibrate_func7)
        textViewFunc.visibility = View.GONE
        buttonFunc0.visibility = View.GONE
        buttonFunc1.visibility = View.GONE
        buttonFunc2.visibility = View.GONE
        buttonFunc3.visibility = View.GONE
        buttonFunc4.visibility = View.GONE
        buttonFunc5.visibility = View.GONE
        buttonFunc6.visibility = View.GONE
        buttonFunc7.visibility = View.GONE

        imageView.setImageDrawable(resources.getDrawable(R.drawable.text_home_calibration))
        textViewMsg.setTextColor(Color.GREEN)
        textViewMsg.text = getString(R.string.text_calibration_state_idle)

        // A new press is accepted only 100 ms after the previous release
        val keyTime = Ref.LongRef()
        keyTime.element = System.currentTimeMillis()
        val keyState = Ref.IntRef()
        keyState.element = 0

        // Sent once when the dialog opens, before any direction button is pressed.
        imageService.toServiceMsg("SetNewHome|16")

        buttonUp.setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // keyState records which button started the move. Only the release of that same
                // button sends StopNewHome and re-arms the timer, so releasing another button
                // cannot stop it. Values 1-4 are up, down, left and right.
                if (System.currentTimeMillis() - keyTime.element > 100) {
                    imageService.toServiceMsg("SetNewHome|10")
                    textViewMsg.text = getString(R.string.text_calibration_state_up)
                    keyState.element = 1
                }
            }
            if (event.action == MotionEvent.ACTION_UP) {
                if (keyState.element == 1) {
                    imageService.toServiceMsg("StopNewHome")
                    textViewMsg.text = getString(R.string.text_calibration_state_idle)
                    keyTime.element = System.currentTimeMillis()
                    keyState.element = 0
                }
            }
            // Returning false leaves the event unconsumed, so the button keeps its normal pressed
            // and click handling.
            false
        })
        buttonDown.setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (System.currentTimeMillis() - keyTime.element > 100) {
                    imageService.toServiceMsg("SetNewHome|11")
                    textViewMsg.text = getString(R.string.text_calibration_state_down)
                    keyState.element = 2
                }
            }
            if (event.action == MotionEvent.ACTION_UP) {
                if (keyState.element == 2) {
                    imageService.toServiceMsg("StopNewHome")
                    textViewMsg.text = getString(R.string.text_calibration_state_idle)
                    keyTime.element = System.currentTimeMillis()
                    keyState.element = 0
                }
            }
            false
        })
        buttonLeft.setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (System.currentTimeMillis() - keyTime.element > 100) {
                    imageService.toServiceMsg("SetNewHome|12")
                    textViewMsg.text = getString(R.string.text_calibration_state_left)
                    keyState.element = 3
                }
            }
            if (event.action == MotionEvent.ACTION_UP) {
                if (keyState.element == 3) {
                    imageService.toServiceMsg("StopNewHome")
                    textViewMsg.text = getString(R.string.text_calibration_state_idle)
                    keyTime.element = System.currentTimeMillis()
                    keyState.element = 0
                }
            }
            false
        })
        buttonRight.setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (System.currentTimeMillis() - keyTime.element > 100) {
                    imageService.toServiceMsg("SetNewHome|13")
                    textViewMsg.text = getString(R.string.text_calibration_state_right)
                    keyState.element = 4
                }
            }
            if (event.action == MotionEvent.ACTION_UP) {
                if (keyState.element == 4) {
                    imageService.toServiceMsg("StopNewHome")
                    textViewMsg.text = getString(R.string.text_calibration_state_idle)
                    keyTime.element = System.currentTimeMillis()
                    keyState.element = 0
                }
            }
            false
        })

        // This flag is set only by OK. The positive-button listener runs before the dismiss
        // listener, so the flag is already true when dismissal is handled.
        val isSave = Ref.BooleanRef()
        isSave.element = false

        val builderView = AlertDialog.Builder(this)
            .setView(viewCalibration)
            .setPositiveButton(getString(R.string.text_ok), DialogInterface.OnClickListener { _, _ ->
                isSave.element = true
            })
            .setNeutralButton(getString(R.string.text_cancel), null)
            .setOnDismissListener(DialogInterface.OnDismissListener { _ ->
                if (isSave.element) {
                    imageService.toServiceMsg("SetNewHome|17")
                } else {
                    imageService.toServiceMsg("SetNewHome|18")
                }
                homePageKeyLock()
                // The state is reset before the colours and info are refreshed, so the view
                // reflects state 0 rather than 22.
                Definition.systemState = 0
                viewSetColor()
                viewUpdateInfo()

                // The dialog reference is cleared on close, so a later call starts with a fresh
                // dialog.
                if (dialogCalibration != null) {
                    dialogCalibration = null
                    Definition.systemState = 0
                }
            })
        // show() both builds and displays the dialog, and the returned instance is kept for the
        // dismiss check above.
        dialogCalibration = builderView.show()
    }

}
