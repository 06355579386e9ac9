package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class HomeActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "HomeActivity"
    }

    private var textViewFunctionName: TextView? = null
    private var buttonNavigateBack: Button? = null
    private var buttonNavigateExit: Button? = null
    private var buttonNavigateOption: Button? = null
    private var buttonNavigateMode: Button? = null
    private var buttonNavigateSize: Button? = null
    private var buttonNavigatePlace: Button? = null
    private var textViewPrintMain: TextView? = null
    private var textViewPrintProgress: TextView? = null
    private var linearLayoutPrintTime: LinearLayout? = null
    private var textViewPrintElapsedTime: TextView? = null
    private var textViewPrintRemainedTime: TextView? = null
    private var linearLayoutPrintInfo: LinearLayout? = null
    private var textViewPrintInfoMode: TextView? = null
    private var textViewPrintInfoSize: TextView? = null
    private var textViewPrintInfoDpm: TextView? = null
    private var textViewPrintInfoRate: TextView? = null
    private var textViewPrintInfoLaser: TextView? = null
    private var buttonPrintStart: Button? = null
    private var buttonPrintPause: Button? = null

    // Get a wake lock to stay awake while printing
    private lateinit var wakeLock: PowerManager.WakeLock

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Get a wake lock to stay awake while printing
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$TAG:WakeLockTag"
        )
    }

    override fun onResume() {
        super.onResume()

        // Set lock orientation to LANDSCAPE since no need to rotate
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Get the device's sensor manager
        Machine.getSensorManager(this)

        // Use with My Position Web-Server
        if (Definition.systemVersionServer) {
            // Under the server version, services are started on every resume. Otherwise they are
            // bound at most once, as guarded below.
            Machine.startCoreServices(this)
        }
        // The binding flag prevents a second bind when the activity resumes again.
        if (!Machine.handlerBluetooth.serviceBinding) {
            Machine.bindCoreServices(this, HandlerHome(this))
        }
        startLoopThreads()
        viewInitialLayout()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // make Full Screen
        if (hasFocus) {
            // These flags are cleared when the system bars are revealed, so they are set again
            // each time focus returns.
            val decorView = window.decorView
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onPause() {
        super.onPause()
        // Releasing a lock that is not held throws, hence the check. Nothing in onResume
        // re-acquires the lock.
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    override fun onDestroy() {
        // Release the orientation lock
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        stopLoopThreads()
        // Use with My Position Web-Server
        Machine.handlerBluetooth.requestStateDataGroup1()
        // Teardown mirrors onResume: the server version stops its services, and the other version
        // unbinds only if a binding exists.
        if (Definition.systemVersionServer) {
            Machine.stopCoreServices(this)
        } else {
            if (Machine.handlerBluetooth.serviceBinding) {
                Machine.unbindCoreServices(this)
            }
        }
        super.onDestroy()
    }

    lateinit var imageModeNameList:List<String>
    private fun viewInitialLayout() {
        val tmpStatus = Definition.systemState == 0
        Log.i(TAG, "view initial layout...${tmpStatus}")
        // Stop accessing the Printer and Go to the Home page...
        Machine.handlerBluetooth.requestStop()
        Machine.handlerBluetooth.stopCommunication()
        Machine.handlerServer.resetForUsb()

        Definition.systemState = 0
        viewFunctionName(getString(R.string.text_idle))
        if (tmpStatus) {
            val viewConfigCalibrationDialogAlert = AlertDialog.Builder(this)
            viewConfigCalibrationDialogAlert.setTitle(getString(R.string.text_config_calibration))
            viewConfigCalibrationDialogAlert.setMessage(getString(R.string.text_need_config_calibration))
            viewConfigCalibrationDialogAlert.setPositiveButton(
                getString(R.string.text_yes)
            ) { _: DialogInterface?, _: Int ->
                this.goStartKeyPopUp(1)
            }
            viewConfigCalibrationDialogAlert.setNegativeButton(
                getString(R.string.text_no)
            ) { _, _ -> }
            viewConfigCalibrationDialogAlert.show()
        }

        // This must be assigned before viewPrintSetText reads it in state 0. A lateinit read
        // before assignment throws.
        imageModeNameList = getResources().getStringArray(R.array.name_list_mode).toList()
        buttonNavigateBack = findViewById<Button>(R.id.button_navigate_back)
        buttonNavigateBack!!.setOnClickListener { v: View? ->
            goFinish(SystemState.BACK.value)
        }
        buttonNavigateExit = findViewById<Button>(R.id.button_navigate_exit)
        buttonNavigateExit!!.setOnClickListener { v: View? ->
            goFinish(SystemState.EXIT.value)
        }
        buttonNavigateOption = findViewById<Button>(R.id.button_navigate_option)
        buttonNavigateOption!!.setOnClickListener { v: View? ->
            val intent = Intent(
                this@HomeActivity,
                PrintSettingActivity::class.java
            )
            startActivity(intent)

        }
        buttonNavigateMode = findViewById<Button>(R.id.button_navigate_mode)
        buttonNavigateMode!!.setOnClickListener { v: View? ->
            val viewConfigCalibrationDialogAlert = AlertDialog.Builder(this)
            viewConfigCalibrationDialogAlert.setTitle(getString(R.string.text_mode))
            viewConfigCalibrationDialogAlert.setItems(
                imageModeNameList.toTypedArray(),
                DialogInterface.OnClickListener { dialog, which ->
                    run {
                        // `which` is the 0-based position in imageModeNameList, and imageMode is
                        // 1-based, so tapping the third entry (which = 2) stores mode 3.
                        // viewPrintSetText reverses this with `imageMode - 1`.
                        Definition.printFileParams.imageMode = which + 1
                        val intent = Intent(
                            getApplicationContext(),
                            PrintSettingActivity::class.java
                        )
                        startActivity(intent)
                    }
                }
            )
            viewConfigCalibrationDialogAlert.show()
        }

        buttonNavigateSize = findViewById<Button>(R.id.button_navigate_size)
        buttonNavigateSize!!.setOnClickListener { v: View? ->
            val intent = Intent(this@HomeActivity, SizeActivity::class.java)
            startActivity(intent)

        }

        buttonNavigatePlace = findViewById<Button>(R.id.button_navigate_place)
        buttonNavigatePlace!!.setOnClickListener { v: View? ->
            val intent = Intent(this@HomeActivity, FocusActivity::class.java)
            startActivity(intent)

        }
        // On the first resume the print text views are still null here, so the `?.` writes in
        // viewPrintSetText do nothing until later calls.
        viewPrintSetText()
        textViewPrintMain = findViewById<TextView>(R.id.text_view_print_main)
        viewPrintMain(getString(R.string.text_print_main))

        textViewPrintProgress = findViewById<TextView>(R.id.text_view_print_progress)
        Machine.viewTextEvent.createPrintProgress(textViewPrintProgress)
        linearLayoutPrintTime = findViewById<LinearLayout>(R.id.linear_layout_print_time)
        textViewPrintElapsedTime = findViewById<TextView>(R.id.text_view_print_elapsed_time)
        Machine.viewTextEvent.createPrintElapsedTime(textViewPrintElapsedTime)
        textViewPrintRemainedTime = findViewById<TextView>(R.id.text_view_print_remained_time)
        Machine.viewTextEvent.createPrintRemainedTime(textViewPrintRemainedTime)
        linearLayoutPrintInfo = findViewById<LinearLayout>(R.id.linear_layout_print_info)
        textViewPrintInfoMode = findViewById<TextView>(R.id.text_view_print_info_mode)
        textViewPrintInfoSize = findViewById<TextView>(R.id.text_view_print_info_size)
        textViewPrintInfoDpm = findViewById<TextView>(R.id.text_view_print_info_dpm)
        textViewPrintInfoRate = findViewById<TextView>(R.id.text_view_print_info_rate)
        textViewPrintInfoLaser = findViewById<TextView>(R.id.text_view_print_info_laser)
        buttonPrintStart = findViewById<Button>(R.id.button_print_start)
        buttonPrintStart!!.setOnClickListener { v: View? ->
            // Set calibration file name
            Definition.calibFileParams.fileName = "factory"
            viewPrintStart(0, 0.0f, 0.0f)
        }
        buttonPrintPause = findViewById<Button>(R.id.button_print_pause)
        buttonPrintPause!!.setOnClickListener { v: View? ->
            // Set calibration file name
            Definition.calibFileParams.fileName = "factory"
            viewPrintPause(0)
        }
        viewFinishPaint()
        // Per-state button labels and enablement are applied only in the nano version.
        if (Definition.systemVersionNano) {
            viewPrintSetButton()
        }
    }

    private fun viewFunctionName(name: String?) {
        if (textViewFunctionName == null) {
            textViewFunctionName = findViewById<TextView>(R.id.text_view_function_name)
        }
        textViewFunctionName!!.text = name
    }

    /**
     * A null text falls back to the state-based text from viewPrintSetText.
     */
    private fun viewPrintMain(text: String?) {
        viewPrintSetVisible()
        viewPrintSetTextInfo()
        if (text != null) {
            textViewPrintMain!!.text = text
        } else {
            viewPrintSetText()
        }
    }

    private fun viewPrintSetVisible() {
        // Progress and time start hidden. States not listed in the `when` keep these defaults.
        textViewPrintProgress?.visibility = View.GONE
        linearLayoutPrintTime?.visibility = View.GONE
        // `&&` binds tighter than `||`, so this reads (type 2 and new code ok) or (type 1 and file
        // read ok). The `when` below can still override the result for states 2, 3, 23 and 24.
        linearLayoutPrintInfo?.visibility =
            if (
                Definition.printCodeType == 2 &&
                Definition.printNewCodeOk ||
                Definition.printCodeType == 1 &&
                Definition.printReadFileOk
            ) View.VISIBLE else View.GONE

        Log.i(TAG, "view print set visible..." + linearLayoutPrintInfo?.let { it.visibility == View.VISIBLE })
        when (Definition.systemState) {
            0, 12, 16 -> {
                textViewPrintProgress?.visibility = View.GONE
                linearLayoutPrintTime?.visibility = View.GONE
            }

            13, 14, 15 -> {
                textViewPrintProgress?.visibility = View.VISIBLE
                linearLayoutPrintTime?.visibility = View.VISIBLE
            }

            2 -> {

                textViewPrintProgress?.visibility = View.GONE
                linearLayoutPrintTime?.visibility = View.GONE
                linearLayoutPrintInfo?.visibility = View.VISIBLE
            }

            3 -> {
                textViewPrintProgress?.visibility = View.VISIBLE
                linearLayoutPrintTime?.visibility = View.VISIBLE
                linearLayoutPrintInfo?.visibility = View.VISIBLE
            }

            // Returning to the midpoint
            23, 24 -> {
                textViewPrintProgress?.visibility = View.GONE
                linearLayoutPrintTime?.visibility = View.GONE
                linearLayoutPrintInfo?.visibility = View.GONE
            }

            else -> {}
        }
    }

    private fun viewPrintSetText() {
        when (Definition.systemState) {
            0 -> {

                textViewPrintMain?.text = getString(R.string.text_ready_start)
                // Only modes 1..5 index the name list, at imageMode - 1. Any other value shows the
                // error text, so the list is never indexed out of range.
                textViewPrintInfoMode?.text =
                    getString(R.string.text_mode) + ": " + (
                            if (Definition.printOutParams.imageMode in 1..5) (imageModeNameList[(Definition.printOutParams.imageMode - 1)])
                            else (getString(R.string.text_error))
                            )
                textViewPrintInfoSize?.text =
                    getString(R.string.text_print_size) + ": " + Definition.printOutParams.size.x + " x " + Definition.printOutParams.size.y + " mm"
                // In mode 5 the dpm line is emptied and hidden, not just blanked.
                textViewPrintInfoDpm?.text =
                    if (Definition.printOutParams.imageMode != 5) {
                        getString(R.string.text_dpm) + ": " + Definition.printOutParams.dpm + " dots/mm"
                    } else {
                        ""
                    }
                textViewPrintInfoDpm?.visibility =
                    if (Definition.printOutParams.imageMode != 5) View.VISIBLE else View.GONE
                // Modes 3 and 4 report an exposure time in ms instead of a feed rate in mm/min.
                textViewPrintInfoRate?.text =
                    if (Definition.printOutParams.imageMode != 3 && Definition.printOutParams.imageMode != 4) {
                        getString(R.string.text_rate) + ": " + Definition.printOutParams.speed + " mm/min"
                    } else {
                        getString(R.string.text_time) + ": " + Definition.printOutParams.time + " ms"
                    }
                // Modes 1 and 3 show a range, for example "10 ~ 80 %". The laser-mode suffix is
                // added only when the mode is not 2, 3 or 4.
                textViewPrintInfoLaser?.text =
                    if (Definition.printOutParams.imageMode != 1 && Definition.printOutParams.imageMode != 3) {
                        getString(R.string.text_max_laser) + ": " + Definition.printOutParams.laser + " %"
                    } else {
                        getString(R.string.text_max_laser) + ": " + Definition.printOutParams.minLaser + " ~ " + Definition.printOutParams.laser + " %"
                    } +
                        (if (Definition.printOutParams.imageMode != 3 &&
                            Definition.printOutParams.imageMode != 4 &&
                            Definition.printOutParams.imageMode != 2) {
                            " | " + getString(
                                if (Definition.printOutParams.laserMode) R.string.text_prepare_laser_mode_on
                                else R.string.text_prepare_laser_mode_off
                            )
                        } else {
                            ""
                        })
            }

            14 -> {
                textViewPrintMain?.text = getString(R.string.text_paused)
            }

            2 -> {
                textViewPrintMain?.text = getString(R.string.text_upload_prepare)
            }

            3 -> {
                textViewPrintMain?.text = getString(R.string.text_upload_run)
            }

            12 -> {
                textViewPrintMain?.text = getString(R.string.text_print_prepare)
            }

            13 -> {
                textViewPrintMain?.text = getString(R.string.text_print_run)
            }

            15 -> {
                textViewPrintMain?.text =
                    getString(R.string.text_print_fallen_hold)
                AlertDialog.Builder(
                    this
                ).setTitle(getString(R.string.text_warning))
                    .setMessage("Fallen detected! Print is Paused!")
                    .setPositiveButton(
                        getString(R.string.text_ok)
                    ) { _: DialogInterface?, _: Int ->
                    }
                    .show()
            }

            16 -> {
                textViewPrintMain?.text = getString(R.string.text_print_range)
            }

            23 -> {
                textViewPrintMain?.text = "Returning to the midpoint set by user"
            }

            24 -> {
                textViewPrintMain?.text =
                    "Returning to the midpoint set by default"
            }

            else -> {}
        }
    }

    private fun viewPrintSetTextInfo() {
        Log.i(TAG, "view print set text info...")
        when (Definition.systemState) {
            SystemState.READY_RUN -> {
                if (Definition.printOutParams.event === Definition.PRINT_EVENT_STOP) {
                    linearLayoutPrintTime!!.visibility = View.GONE
                    linearLayoutPrintInfo!!.visibility = View.GONE
                    viewPrintSetTextInfoDialogAlert()
                }
            }

            SystemState.RUN -> {
                if (Definition.printOutParams.totalNumLine != 0) {
                    // Percent is rounded down to a whole number. For example, 250 of 1000 lines
                    // gives 25. The zero check keeps the division defined.
                    val l =
                        (Definition.printOutParams.currentNumLine.toFloat() * 100 / Definition.printOutParams.totalNumLine).toLong()
                    textViewPrintProgress!!.text = "" + l + " percent"
                    val elapsedTime = (100 - l) * (elapsedTime / 1000) / l
                    // Seconds are formatted as HH:MM:SS with each field padded to two digits. For
                    // example, 3725 s gives "01:02:05".
                    textViewPrintElapsedTime!!.text =
                        (if (elapsedTime / 3600 < 10) "0" else "") + elapsedTime / 3600 + ":" + (if ((elapsedTime % 3600) / 60 < 10) "0" else "") + (elapsedTime % 3600) / 60 + ":" + (
                                if (((elapsedTime % 3600) % 60) < 10) "0" else "") + ((elapsedTime % 3600) % 60)
                    val remainedTime = elapsedTime * (elapsedTime / 1000)
                    textViewPrintRemainedTime!!.text =
                        (if (remainedTime / 3600 < 10) "0" else "") + remainedTime / 3600 + ":" + (if ((remainedTime % 3600) / 60 < 10) "0" else "") + (remainedTime % 3600) / 60 + ":" + (
                                if (((remainedTime % 3600) % 60) < 10) "0" else "") + ((remainedTime % 3600) % 60)
                }
                linearLayoutPrintTime!!.visibility = View.VISIBLE
                linearLayoutPrintInfo!!.visibility = View.VISIBLE
                if (Definition.printOutParams.event === Definition.PRINT_EVENT_STOP) {
                    viewPrintSetTextInfoDialogAlert()
                }
            }

            SystemState.PAUSED -> {
                if (Definition.printOutParams.event === Definition.PRINT_EVENT_STOP) {
                    viewPrintSetTextInfoDialogAlert()
                }
            }

            SystemState.FINISH_DONE -> {
                Machine.viewTextEvent.createPrintProgress(textViewPrintProgress)
                textViewPrintProgress!!.text = getString(R.string.text_completed)
                textViewPrintProgress!!.visibility = View.VISIBLE
                linearLayoutPrintTime!!.visibility = View.VISIBLE
                linearLayoutPrintInfo!!.visibility = View.GONE
                viewPrintSetTextInfoDialogAlert()

                // Set calibration file name
                Definition.calibFileParams.fileName = "factory"
            }

            SystemState.STOP_DONE -> {
                textViewPrintProgress!!.visibility = View.VISIBLE
                linearLayoutPrintTime!!.visibility = View.VISIBLE
                // After a stop, the info block stays visible only for file-type code whose file
                // was read successfully.
                linearLayoutPrintInfo!!.visibility = if (
                    Definition.printCodeType == Definition.PRINT_CODE_TYPE_FILE &&
                    Definition.printReadFileOk) View.VISIBLE else View.GONE
                viewPrintSetTextInfoDialogAlert()

                // Set calibration file name
                Definition.calibFileParams.fileName = "factory"
            }

            else -> {
                if (!Machine.posWidget.loopThreadHandler.hasCallbacks(Machine.posWidget.loopRunnable)) {
                }
            }
        }
    }

    private fun viewPrintSetTextInfoDialogAlert() {
        val alertDialogBuilder = AlertDialog.Builder(this@HomeActivity)
        alertDialogBuilder.setTitle(getString(R.string.text_warning))
        // The message is cleared on OK, so a later dialog without a new message shows empty text.
        alertDialogBuilder.setMessage(Definition.printOutParams.message)
        alertDialogBuilder.setPositiveButton(
            getString(R.string.text_ok)
        ) { dialog: DialogInterface?, _: Int ->
            dialog!!.dismiss()
            dialog.cancel()
            Definition.printOutParams.message = ""
        }
        alertDialogBuilder.show()
    }

    private fun viewPrintSetWakLock() {
        // Hold the wake lock while uploading, preparing, printing or ranging
        when (Definition.systemState) {
            2, 3, 12, 13, 16 -> {
                if (!wakeLock.isHeld) {
                    // The lock is acquired without a timeout. It stays held until a state outside
                    // this list or onPause releases it. The isHeld guard keeps the reference count
                    // at one, so a single release frees it.
                    wakeLock.acquire()
                }
            }

            else -> {
                if (wakeLock.isHeld) {
                    wakeLock.release()
                }
            }
        }
    }

    private fun viewPrintSetButton() {
        buttonNavigateBack?.isEnabled = false
        buttonNavigateOption?.isEnabled = true
        buttonPrintStart?.text = getString(R.string.text_stop)
        buttonPrintStart?.isEnabled = true
        buttonPrintPause?.visibility = View.VISIBLE
        // Defaults are set above for the stop-capable states. Each branch then adjusts them.
        // States not listed disable start and hide pause.
        when (Definition.systemState) {
            0 -> {

                buttonNavigateBack?.isEnabled = true
                buttonPrintStart?.text = getString(R.string.text_start)
                buttonPrintPause?.text = getString(R.string.text_range)
            }

            14 -> {
                buttonPrintPause?.text = getString(R.string.text_resume) }
            15 -> {
                buttonPrintPause?.text = getString(R.string.text_resume)
            }
            // States 2 and 12 lock out options, start and pause until they finish.
            2, 12 -> {
                buttonNavigateOption?.isEnabled = false
                buttonPrintStart?.isEnabled = false
                buttonPrintPause?.visibility = View.GONE
            }
            3 -> {
                buttonPrintPause?.visibility = View.GONE
            }
            13 -> {
                buttonPrintPause?.text = getString(R.string.text_pause) }
            16 -> {
                buttonPrintPause?.visibility = View.GONE
            }
            // While returning to the midpoint, start is disabled and pause is hidden.
            23, 24 -> {
                buttonPrintStart?.isEnabled = false
                buttonPrintPause?.visibility = View.GONE
            }
            else -> {
                buttonPrintStart?.isEnabled = false
                buttonPrintPause?.visibility = View.GONE
            }
        }
    }

}
