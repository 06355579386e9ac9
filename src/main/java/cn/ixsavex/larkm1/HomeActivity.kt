/*
 * This is the main screen of the app. One layout holds three pages: home 1, mode 4 and print 6,
 * chosen by Definition.homeViewPage. Pop-up dialogs cover connection, calibration, factory tests,
 * Wi-Fi and device settings, OTA progress and the security code. Every device command goes out as
 * a string through the bound ImageService's toServiceMsg, and replies come back through
 * ImageCallbackHandler, which posts them on the UI thread into homeGetServiceMsg or
 * setProgressBarValue. Shared state lives in the global Definition object, whose systemState
 * drives the print page's text, buttons, colours and wake lock. Images move through fixed cache
 * files: NewActivity receives the input and edited paths, the service converts the edited file
 * into the final file, and the rendered preview is saved as the print file, while imageService is
 * assigned only in onServiceConnected, so nothing may use it before the binding completes.
 */
package cn.ixsavex.larkm1

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.RemoteException
import android.os.Vibrator
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.selector
import org.jetbrains.anko.textColor

private const val TAG = "HomeActivity"

class HomeActivity : AppCompatActivity() {

    /**
     * Decodes byte arrays into strings at run time; used here for the Wi-Fi command header and for
     * addresses opened in the browser.
     */
    private val cipherMessage = CipherMessage()
    /**
     * Created in onCreate. viewPrintSetWakLock holds it only while systemState is an upload,
     * print-preparation, print or range state, and onDestroy releases it if still held.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var context: Context
    /**
     * Assigned only when Definition.vibratorEnable is set. homeVibratorBlink checks that flag and
     * vibrateOk first, so the lateinit is never read when it was not assigned.
     */
    private lateinit var vibrator: Vibrator
    private var vibrateOk: Boolean = false

    /**
     * Status bar styling runs before super.onCreate. Then the service binding is requested, the
     * cache file paths are fixed, stored settings are read into Definition, the views are wired,
     * and the auto-connect thread starts last. That thread depends on the binding having completed
     * within its first 200 ms wait.
     */
    @SuppressLint("InvalidWakeLockTag")
    override fun onCreate(savedInstanceState:Bundle?){
        //透明状态栏
        run {
            // statusBarColor exists only from API 21, hence the Lollipop check; older devices keep
            // their default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val decorView: View = window.decorView
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                window.statusBarColor = Color.TRANSPARENT //透明
                setStatusBarTextImgColor(getDarkMode()) //状态栏图标/字体颜色
            }
        }

        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

        supportActionBar?.hide()
        setContentView(R.layout.activity_home)
        // The application context, used later as the base of the Intents that start the child
        // activities.
        context = applicationContext

        // 使屏幕保持竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the lock is held; it is only
        // created here.
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"MyWakelockTag")

        if(Definition.vibratorEnable){
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrateOk = vibrator.hasVibrator()
        }

        // bindService only requests the binding. imageService becomes usable once
        // imageConnection.onServiceConnected runs later on the main thread.
        imageServiceInit(true)

        // externalCacheDir is null when shared storage is unavailable, and the !! then throws
        // during onCreate. Each of the five paths is a fixed name, so every run overwrites the
        // files the previous run left.
        fileCameraSaveIn = File(externalCacheDir!!.path + "/PictureCamera.jpg")
        filePathImageIn = File(externalCacheDir!!.path + "/ImageIn.jpg")
        filePathImageEdited = File(externalCacheDir!!.path + "/ImageEdited.jpg")
        filePathImageFinal = File(externalCacheDir!!.path + "/ImageFinal.jpg")
        filePathImagePrint = File(externalCacheDir!!.path + "/ImagePrint.jpg")

        homePageReadSettings()
        homePageUiInit()
        homePageAutoConnectStart()
    }

    /**
     * Back returns false without calling super, so Activity's default Back handling, which would
     * finish this screen, is not started here; the on-screen back button is the way out.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var ret = true
        when(keyCode){
            KeyEvent.KEYCODE_BACK ->{
                Log.i("HomeActivity","......key back is pressed!!!!")
                ret = false
            }
            else -> {
                ret = super.onKeyDown(keyCode, event)
            }
        }
        return ret
    }

    /**
     * Gives a 30 ms pulse on button presses. Does nothing unless vibration is enabled in
     * Definition and the device reports a vibrator.
     */
    private fun homeVibratorBlink() {
        if (Definition.vibratorEnable && vibrateOk) {
            vibrator.vibrate(30)
        }
    }

    /**
     * true requests a binding with BIND_AUTO_CREATE, which creates the service if it is not
     * running, and records whether the request was accepted. false unbinds only when that record
     * says a binding exists, so onDestroy does not unbind after a refused bind.
     */
    private fun imageServiceInit(start: Boolean){
        if(start) {
            imageServiceBindOn = bindService(Intent(this, ImageService::class.java),imageConnection,  Context.BIND_AUTO_CREATE)
        }else{
            if(imageServiceBindOn){
                unbindService(imageConnection)
                imageServiceBindOn = false
            }
        }
    }

    /**
     * uiMode is compared as a whole. 33 is UI_MODE_NIGHT_YES (32) plus UI_MODE_TYPE_NORMAL (1), so
     * night mode with any other type bits, such as a television or car type, counts as light mode.
     */
    private fun getDarkMode(): Boolean {
        val mode: Int = applicationContext.resources.configuration.uiMode
        return mode == 33
    }

    /**
     * systemUiVisibility is assigned outright, not combined, so the LAYOUT_STABLE flag that
     * onCreate sets just before this call does not survive it.
     */
    private fun setStatusBarTextImgColor(isBlack: Boolean) {
        if(isBlack){
            /*深色模式：清除View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR，状态栏图标为浅色*/
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }else{
            /*浅色模式：添加View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR，状态栏图标为深色*/
            window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * onServiceConnected is the only place imageService is assigned. It registers an
     * ImageCallbackHandler so the service can push progress and messages back to this activity.
     * onServiceDisconnected leaves imageService and imageServiceBindOn as they were.
     */
    private val imageConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {

            imageService = ImageAidlInterface.Stub.asInterface(iBinder)
            try {
                // A RemoteException here is only logged, leaving imageService assigned without a
                // registered callback.
                imageService.registerListener(ImageCallbackHandler(this@HomeActivity))//注入实现回调
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
        }
    }
    /**
     * Row texts for the device list dialog, kept in the same order as Definition.deviceComingList.
     * The OK handler relies on that order to map the checked row back to a device.
     */
    private var comingDeviceList = arrayListOf<String>()

    /**
     * Result of bindService. It is checked before unbinding and before the About dialog sends the
     * update-check request.
     */
    private var imageServiceBindOn = false
    /**
     * Public because ModePageSelectListener and PrintPagePreviewThread reach assistProcess and
     * imageProcessClass through this activity.
     */
    val assistProcess = AssistProcess()
    var imageProcessClass = ImageProcessClass()
    /**
     * Assigned only in imageConnection.onServiceConnected. Any call made before the binding
     * completes throws UninitializedPropertyAccessException.
     */
    lateinit var imageService: ImageAidlInterface
    /**
     * Cache files fixed in onCreate: the edited image handed to NewActivity, the converted final
     * image shown on the mode page, and the saved print preview.
     */
    lateinit var filePathImageEdited:File
    lateinit var filePathImageFinal:File
    lateinit var filePathImagePrint:File
    private lateinit var fileCameraSaveIn:File
    private lateinit var filePathImageIn:File
    lateinit var uri: Uri
    /**
     * Built in homePageUiInit in a fixed order. The entry at index n names image mode n + 1, so
     * lineGray is mode 1 and contours is mode 5. ModePageSelectListener and viewPrintSetText both
     * depend on this order.
     */
    lateinit var imageModeNameList: List<String>
    /**
     * The device settings dialog. It is kept so the result dialogs of DeviceWaitForResponseThread
     * can dismiss it after its mShowing flag is restored.
     */
    lateinit var dialogDeviceSettings: Dialog
    private lateinit var viewDeviceSettings: View
    var textViewModeInfo: TextView? = null

    private var buttonFactory: Button? = null

    private var imageView: ImageView? = null
    private var textViewConnection: TextView? = null
    private var progressBarTop: ProgressBar? = null
    private var progressBarBottom: ProgressBar? = null
    private var buttonNew: Button? = null
    private var buttonLast: Button? = null
    private var buttonNavigateOption: Button? = null
    private var buttonNavigateBack: Button? = null

    private var linearLayoutHomePage: LinearLayout? = null
    private var linearLayoutModePage: LinearLayout? = null
    private var linearLayoutPrintTime: LinearLayout? = null
    private var linearLayoutPrintPage: LinearLayout? = null
    private var linearLayoutPrintInfo: LinearLayout? = null

    private var imageViewMode: ImageView? = null
    /**
     * Public for ModePageSelectListener. It is disabled while a conversion runs and re-enabled by
     * modePageConvertOk when ConvertOk arrives.
     */
    var buttonModeSelect: Button? = null
    private var buttonModeOk: Button? = null
    private var buttonModeBack: Button? = null
    private var seekBarModeBrightness: SeekBar? = null
    private var seekBarModeContrast: SeekBar? = null
    private var seekBarModeWhiteness: SeekBar? = null
    private var seekBarModeWhiteClip: SeekBar? = null
    private var textViewModeBrightness: TextView? = null
    private var textViewModeContrast: TextView? = null
    private var textViewModeWhiteness: TextView? = null
    private var textViewModeWhiteClip: TextView? = null

    private var textViewPrintMain: TextView? = null
    private var textViewPrintProgress: TextView? = null
    private var textViewPrintTimeEstimated: TextView? = null
    private var textViewPrintTimeRun: TextView? = null
    /**
     * Public so PrintPagePreviewThread can set the rendered preview. Its width and height at the
     * moment printPagePreviewPaint runs fix the preview size.
     */
    var imageViewPrintPreview: ImageView? = null
    private var buttonPrintStart: Button? = null
    private var buttonPrintPause: Button? = null
    private var textViewPrintInfoMode: TextView? = null
    private var textViewPrintInfoRate: TextView? = null
    private var textViewPrintInfoLaser: TextView? = null
    private var textViewPrintInfoDpm: TextView? = null
    private var textViewPrintInfoSize: TextView? = null

    /**
     * Set by otaViewStart. OtaUpdateProgressThread dismisses it when its completion dialog closes.
     */
    lateinit var dialogOta: Dialog
    private lateinit var viewOta: View

    /**
     * Holds the factory dialog, and also the quad correction dialog, because homeQuadCorrect
     * stores its dialog here too.
     */
    private lateinit var dialogFactorySettings: Dialog
    private lateinit var viewFactorySettings: View
    private var buttonQuad: Button? = null

    private var layoutDeviceList: View? = null
    private var listViewDeviceList: ListView? = null
    /**
     * True only while the device list dialog opened from the option menu is up. DeviceComing
     * messages refresh the list only then, and confirming or stopping sets it back to false.
     */
    private var homeConnectShowingList: Boolean = false

    /**
     * Nullable because it is set only once calibration opens. BackDefaultHome dismisses it if it
     * is still showing.
     */
    private var dialogCalibration: Dialog? = null
    private lateinit var viewCalibration: View

    private var dialogQuadCorrect: Dialog? = null
    private lateinit var viewQuadCorrect: View

    /**
     * Looks up and wires every view of the three pages once, then shows the page that
     * Definition.homeViewPage selects. The seek bar listeners store values in
     * Definition.imageColorParams while dragging; a new image is requested only when a bar is
     * released.
     */
    private fun homePageUiInit() {
        // 设定起始页面，包括了菜单标题栏和起始页面以及模式选择层的页面
        imageView = findViewById(R.id.imageView_home_logo)

        buttonNavigateBack = findViewById(R.id.button_home_back)
        buttonNavigateOption = findViewById(R.id.button_home_option)
        textViewConnection =  findViewById(R.id.textView_home_connection)
        homeConnectTopMsgUpdate()

        buttonNavigateBack?.setOnClickListener { onBackButtonClick(this, it) }
        buttonNavigateOption?.setOnClickListener { onOptionButtonClick(this, it) }

        progressBarTop =  findViewById(R.id.progressBar_home_top)
        progressBarBottom = findViewById(R.id.progressBar_home_bottom)

        // Both bars use the range 0..10000, in hundredths of a percent, to match
        // setProgressBarValue; they start full.
        progressBarTop!!.max = 10000
        progressBarTop!!.progress = 10000

        progressBarBottom!!.max = 10000
        progressBarBottom!!.progress = 10000

        buttonModeSelect = findViewById(R.id.button_mode_select)
        buttonModeOk = findViewById(R.id.button_mode_ok)
        buttonNew = findViewById(R.id.button_home_new)
        buttonLast = findViewById(R.id.button_home_last)
        buttonFactory = findViewById(R.id.button_home_factory)
        buttonQuad = findViewById(R.id.button_home_quad)
        linearLayoutHomePage = findViewById(R.id.linearLayout_home_page)

        buttonNew?.setOnClickListener { onNewButtonClick(this, it) }

        buttonLast?.setOnClickListener { onRequestFileClick(this, it) }

        // The factory and quad buttons exist only in factory mode. Otherwise they are GONE and
        // their listeners never fire.
        buttonFactory?.visibility = if (Definition.factorySettingsMode) View.VISIBLE else View.GONE
        buttonFactory?.setOnClickListener { onFactoryClick(this, it) }
        buttonQuad?.visibility = if (Definition.factorySettingsMode) View.VISIBLE else View.GONE
        buttonQuad?.setOnClickListener { onFactoryQuadClick(this, it) }

        // 图像处理参数调整界面
        seekBarModeBrightness = findViewById(R.id.seekBar_mode_brightness)
        seekBarModeContrast = findViewById(R.id.seekBar_mode_contrast)
        seekBarModeWhiteClip = findViewById(R.id.seekBar_mode_white_clip)
        seekBarModeWhiteness = findViewById(R.id.seekBar_mode_whiteness)
        textViewModeBrightness = findViewById(R.id.textView_mode_brightness)
        textViewModeContrast = findViewById(R.id.textView_mode_contrast)
        textViewModeWhiteClip = findViewById(R.id.textView_mode_white_clip)
        textViewModeWhiteness = findViewById(R.id.textView_mode_whiteness)

        var modeNameArray = arrayOf(
            getString(R.string.image_mode_lineGray),
            getString(R.string.image_mode_lineBinary),
            getString(R.string.image_mode_pointGray),
            getString(R.string.image_mode_pointBinary),
            getString(R.string.image_mode_contours)
        )
        imageModeNameList = listOf(*modeNameArray)
        textViewModeInfo = findViewById(R.id.textView_mode_info)
        imageViewMode = findViewById(R.id.imageView_mode_view)
        linearLayoutModePage = findViewById(R.id.linearLayout_mode_page)
        // 模式选择标准初始化
        modePageSelectInit()
        // OK goes on to the prepare page.
        buttonModeOk?.setOnClickListener { onPrepareClick(this, it) }

        // The listeners below map the bar ranges as follows. Brightness 0..200 gives beta
        // -100..100, and contrast 0..200 gives alpha 0.0..2.0. White clip 0..100 is stored as is,
        // and whiteness 0..200 gives threshold -100..100. homeGoModeActivity applies the inverse
        // mapping when the page opens.
        seekBarModeBrightness?.setMax(200)
        seekBarModeContrast?.setMax(200)
        seekBarModeWhiteClip?.setMax(100)
        seekBarModeWhiteness?.setMax(200)

        // 亮度控制调节，注：滚动松手后即刻调整
        seekBarModeBrightness?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // While dragging, only the stored value and the label change; the image is regenerated
            // once the bar is released.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Example: progress 130 gives beta 30, and the label shows 30.
                Definition.imageColorParams.beta = seekBar.progress - 100
                textViewModeBrightness?.text = "${getString(R.string.text_mode_brightness)}: ${Definition.imageColorParams.beta}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // On release the select button is disabled, the bars go indeterminate (-1), and the
            // service converts the edited file into the final file. The ConvertOk reply reaches
            // modePageConvertOk, which shows the result and re-enables the button. The other three
            // bars follow the same sequence.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Definition.imageColorParams.beta = seekBar.progress - 100
                textViewModeBrightness?.text = "${getString(R.string.text_mode_brightness)}: ${Definition.imageColorParams.beta}"
                // 动态生成新的调整后的图像
                buttonModeSelect!!.setEnabled(false)   // 取消按钮功能
                setProgressBarValue(-1)
                imageService.imageServiceImageConvert(filePathImageEdited.toString(), filePathImageFinal.toString())
            }
        }
        )

        // 对比度控制调节
        seekBarModeContrast?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Example: progress 150 gives alpha 1.5, while the label shows progress minus 100,
                // which is 50. So 0 on the label means alpha 1.0.
                Definition.imageColorParams.alpha = seekBar.progress.toFloat() / 100
                textViewModeContrast?.text = "${getString(R.string.text_mode_contrast)}:  ${seekBar.progress - 100}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Definition.imageColorParams.alpha = seekBar.progress.toFloat() / 100
                textViewModeContrast?.text = "${getString(R.string.text_mode_contrast)}:  ${seekBar.progress - 100}"
                buttonModeSelect!!.setEnabled(false)   // 取消按钮功能
                setProgressBarValue(-1)
                imageService.imageServiceImageConvert(filePathImageEdited.toString(), filePathImageFinal.toString())
            }
        }
        )

        // 设定白场
        seekBarModeWhiteClip?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The clip value is the bar position itself, 0..100.
                Definition.imageColorParams.clip = seekBar.progress
                textViewModeWhiteClip?.text = "${getString(R.string.text_mode_white_clip)}:  ${seekBar.progress}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Definition.imageColorParams.clip = seekBar.progress
                textViewModeWhiteClip?.text = "${getString(R.string.text_mode_white_clip)}:  ${seekBar.progress}"
                buttonModeSelect!!.setEnabled(false)   // 取消按钮功能
                setProgressBarValue(-1)
                imageService.imageServiceImageConvert(filePathImageEdited.toString(), filePathImageFinal.toString())
            }
        }
        )

        // 白度临界值控制
        seekBarModeWhiteness?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Example: progress 80 gives threshold -20.
                Definition.imageColorParams.threshold = seekBar.progress - 100
                textViewModeWhiteness?.text = "${getString(R.string.text_mode_whiteness)}: ${Definition.imageColorParams.threshold}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Definition.imageColorParams.threshold = seekBar.progress - 100
                textViewModeWhiteness?.text = "${getString(R.string.text_mode_whiteness)}: ${Definition.imageColorParams.threshold}"
                // 仅在图像模式 2 或 4 下重新生成图像
                if (
                    Definition.printOutParams.imageMode == 2
                    || Definition.printOutParams.imageMode == 4
                ) {
                    // In the other modes the new threshold is only stored, and the current final
                    // image stays as it is.
                    buttonModeSelect!!.setEnabled(false)   // 取消按钮功能
                    setProgressBarValue(-1)
                    imageService.imageServiceImageConvert(filePathImageEdited.toString(), filePathImageFinal.toString())
                }
            }
        }
        )

        // 打印页面
        linearLayoutPrintPage = findViewById(R.id.linearLayout_print_page)

        linearLayoutPrintTime = findViewById(R.id.linearLayout_print_time)
        linearLayoutPrintInfo = findViewById(R.id.linearLayout_print_info)

        textViewPrintMain = findViewById(R.id.textView_print_main)
        textViewPrintProgress = findViewById(R.id.textView_print_progress)
        textViewPrintTimeRun = findViewById(R.id.textView_print_time_run)
        textViewPrintTimeEstimated = findViewById(R.id.textView_print_time_estimated)

        textViewPrintInfoMode = findViewById(R.id.textView_print_mode)
        textViewPrintInfoSize = findViewById(R.id.textView_print_size)
        textViewPrintInfoDpm = findViewById(R.id.textView_print_dpm)
        textViewPrintInfoRate = findViewById(R.id.textView_print_rate)
        textViewPrintInfoLaser = findViewById(R.id.textView_print_laser)

        textViewPrintMain?.textSize = 26F
        textViewPrintProgress?.textSize = 26F
        textViewPrintTimeRun?.textSize = 26F
        textViewPrintTimeEstimated?.textSize = 16F
        textViewPrintInfoMode?.textSize = 16F
        textViewPrintInfoSize?.textSize = 16F
        textViewPrintInfoDpm?.textSize = 16F
        textViewPrintInfoRate?.textSize = 16F
        textViewPrintInfoLaser?.textSize = 16F

        imageViewPrintPreview = findViewById(R.id.imageView_print_preview)

        // 根据打印代码类型显示或隐藏预览图
        if (Definition.printCodeType == 1) {
            imageViewPrintPreview?.visibility = View.GONE
            imageViewPrintPreview?.visibility = View.GONE
        } else {
            imageViewPrintPreview?.visibility = View.VISIBLE
            imageViewPrintPreview?.visibility = View.VISIBLE
        }
        buttonPrintStart = findViewById(R.id.button_print_start)
        buttonPrintPause = findViewById(R.id.button_print_pause)

        buttonPrintStart?.text = getString(R.string.text_start)
        buttonPrintPause?.text = getString(R.string.text_pause)

        buttonPrintStart?.setOnClickListener { onPrintStartClick(this, it) }
        buttonPrintPause?.setOnClickListener { onPrintPauseClick(this, it) }
        homeViewPageUpdate()

    }

    /**
     * Shows exactly one of the three page layouts, with the matching title image, for homeViewPage
     * 1, 4 or 6. Any other value changes nothing.
     */
    private fun homeViewPageUpdate() {
        when(Definition.homeViewPage) {
            1->{
                linearLayoutHomePage?.visibility = View.VISIBLE
                linearLayoutModePage?.visibility = View.GONE
                linearLayoutPrintPage?.visibility = View.GONE
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.text_home))
            }
            4->{
                linearLayoutHomePage?.visibility = View.GONE
                linearLayoutModePage?.visibility = View.VISIBLE
                linearLayoutPrintPage?.visibility = View.GONE
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.text_mode))
            }
            6->{
                linearLayoutHomePage?.visibility = View.GONE
                linearLayoutModePage?.visibility = View.GONE
                linearLayoutPrintPage?.visibility = View.VISIBLE
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.text_print))
            }
        }
    }
    /**
     * The click helpers below receive this activity as main and only forward to its methods.
     */
    private fun onOptionButtonClick(main: HomeActivity, view: View) {
        main.homeButtonNavigateOption()
    }
    /**
     * An empty security code means none has been set yet, so one must be created first (viewType
     * 1). Otherwise the flow starts over as a new image: printCodeType 2, printReadFileOk cleared,
     * and NewActivity opened.
     */
    private fun onNewButtonClick(main: HomeActivity, view: View) {
        main.homeVibratorBlink()
        if(Definition.securityCode.isEmpty()) main.securityCodeView(1)
        else{
            Definition.printCodeType = 2
            Definition.printReadFileOk = false
            main.homeGoNewActivity(false)
        }
    }
    /**
     * Same security gate as the new button, but it sets printCodeType 1 and asks the service for
     * file info. A later PrintLastFileOK message opens PrepareActivity, and PrintLastFileError
     * shows an error.
     */
    private fun onRequestFileClick(main: HomeActivity, view: View) {
        if(Definition.securityCode.isEmpty()) main.securityCodeView(1)
        else{
            Definition.printCodeType = 1
            Definition.printReadFileOk = false
            main.imageService.toServiceMsg("RequestFileInfo")
        }
    }
    private fun onFactoryClick(main: HomeActivity, view: View) {
        main.homeFactorySettings()
    }
    private fun onFactoryQuadClick(main: HomeActivity, view: View) {
        // The service answers with a QuadDataIn message, which opens homeQuadCorrect.
        main.imageService.toServiceMsg("FactoryQuadRequest")
    }
    // The OK buttons of the about dialog and of the device-settings error only close their dialog.
    private fun aboutOkClick(di: DialogInterface, i: Int) {}
    private fun wifiErrorOkClick(di: DialogInterface, i: Int) {}
    /**
     * Builds the option menu. Items are hidden and retitled by position, so the order in
     * popup_menu_option matters: position 1 is the image direction item, 2 the safety cover item
     * and 5 the Wi-Fi or device settings item. Positions 1 to 5 are hidden unless a device is
     * connected and systemState is 0.
     */
    private fun homeButtonNavigateOption(){
        val popupMenu = PopupMenu(this, buttonNavigateOption)
        popupMenu.menuInflater.inflate(R.menu.popup_menu_option,popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            when(it.itemId) {
                R.id.menu_option_about -> {
                    // The version text is fixed in the string. The device name, version and build
                    // are appended only while udpConnectOk is true.
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_about))
                        .setMessage(
                            "CarryLaser 1.4" + " 240220\n" +
                                    (if (Definition.udpConnectOk) {
                                        "${Definition.connectionInfo.name} ${Definition.connectionInfo.version} ${Definition.connectionInfo.build}\n"
                                    } else ""
                                    ) + "Powered by LUMENWORKS\nhttp://www.lumenworks.example"
                        )
                        .setPositiveButton(
                            getString(R.string.text_ok),
                            DialogInterface.OnClickListener { di, i ->
                                aboutOkClick(
                                    di,
                                    i
                                )
                            })
                        .setNeutralButton(
                            getString(R.string.main_text_check_update),
                            DialogInterface.OnClickListener { _, _ ->
                                run {
                                    // UpdateCheckFromHome is sent only while bound. The
                                    // NewAppVersion branch of homeGetServiceMsg shows the result.
                                    if (imageServiceBindOn) imageService.toServiceMsg("UpdateCheckFromHome")
                                    else
                                        Toast.makeText(
                                            this,
                                            "Service Error!\n" + "Restart this program.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                }
                            })
                        .show()
                }
                // ConnectStart begins the search. Devices that report in arrive as DeviceComing
                // messages and fill the list while homeConnectShowingList is true.
                R.id.menu_option_connect -> {
                    imageService.toServiceMsg("ConnectStart")
                    homeConnectListStart()
                    homeConnectShowingList = true
                }
                R.id.menu_option_calibrate ->{
                    homeSetCalibration()
                }
                R.id.menu_option_service ->{
                    homeGoAgreementActivity()
                }
                R.id.menu_option_security -> {
                    if (Definition.securityCode.isEmpty()) securityCodeView(1)
                    else securityCodeView(2)
                }
                R.id.menu_option_wifi ->{
                    // Firmware 1.4 and later gets the full device settings dialog, but only once
                    // the device has sent its settings (non-empty ssid). Older firmware gets the
                    // simple SSID and password dialog.
                    if(Definition.connectionInfo.version >= 1.4f) {
                        if (Definition.espSettingsInfo.ssid.isEmpty()) {
                            AlertDialog.Builder(this)
                                .setTitle(getString(R.string.text_error))
                                .setMessage("No settings from device, please close try again!")
                                .setPositiveButton(
                                    getString(R.string.text_ok),
                                    DialogInterface.OnClickListener { di, i ->
                                        wifiErrorOkClick(
                                            di,
                                            i
                                        )
                                    })
                                .show()
                        } else deviceSettingsViewStart()
                    }
                    else wifiViewStart()
                }
                R.id.menu_option_dir->{
                    imageService.toServiceMsg("SetImageDir")
                }
                R.id.menu_option_cover ->{
                    // Toggles on the last reported cover state: 0 sends SetCoverOn, and any other
                    // value sends SetCoverOff.
                    if(Definition.safetyCoverState == 0) imageService.toServiceMsg("SetCoverOn")
                    else imageService.toServiceMsg("SetCoverOff")
                }
                R.id.menu_option_home ->{
                    imageService.toServiceMsg("SetGoHome|1")
                }
            }
            // Returning true marks every click as handled, including ids that have no branch.
            true
        }
        if(!Definition.udpConnectOk || Definition.systemState != 0){
            popupMenu.menu.getItem(1).isVisible = false
            popupMenu.menu.getItem(2).isVisible = false
            popupMenu.menu.getItem(3).isVisible = false
            popupMenu.menu.getItem(4).isVisible = false
            popupMenu.menu.getItem(5).isVisible = false
        }
        // Retitles position 1 from imageDirState. Values 0, 1 and 3 have their own titles, and
        // every other value, including 2, gets the normal title. The SetImageDir command itself
        // carries no value.
        when(Definition.imageDirState){
            0-> popupMenu.menu.getItem(1).title = getString(R.string.text_menu_option_image_vertical)
            1-> popupMenu.menu.getItem(1).title = getString(R.string.text_menu_option_image_inverted)
            3-> popupMenu.menu.getItem(1).title = getString(R.string.text_menu_option_image_horizontal)
            else-> popupMenu.menu.getItem(1).title = getString(R.string.text_menu_option_image_normal)
        }
        if(Definition.safetyCoverState == 0) popupMenu.menu.getItem(2).title = getString(R.string.text_menu_option_safety_cover_off)
        else  popupMenu.menu.getItem(2).title = getString(R.string.text_menu_option_safety_cover_on)
        // Same 1.4 firmware split as the click handler, so the title matches the dialog that
        // opens.
        if(Definition.connectionInfo.version >= 1.4f) popupMenu.menu.getItem(5).title = getString(R.string.text_menu_option_device_settings)
        else popupMenu.menu.getItem(5).title = getString(R.string.text_menu_option_device_wifi)
        popupMenu.show()
    }
    /**
     * On the home page, back leaves to MainActivity with view type 4. On the mode and print pages
     * it opens the back menu instead.
     */
    private fun onBackButtonClick(main: HomeActivity, view: View) {
        if (Definition.homeViewPage == 1) main.homeBackToMainActivity(4)
        else main.homeNavigateBack()
    }
    private fun onPrepareClick(main: HomeActivity, view: View) {
        main.homeGoPrepareActivity(true)
    }
    /**
     * The button text stands for the state that viewPrintSetButton set. Start needs a connection
     * and a verified security code. If no code has been verified this session, only the code
     * dialog opens, and a second tap is needed after it succeeds, because that dialog only sets
     * securityEnterOk. Stop sends PrintStop.
     */
    private fun onPrintStartClick(main: HomeActivity, view: View) {
        if (main.buttonPrintStart?.text == main.getString(R.string.text_start)) {
            if (main.printPageConnectionCheck()) {
                if (!Definition.securityEnterOk) main.securityCodeView(3)
                else main.printPageStart()
            }
        } else if (main.buttonPrintStart?.text == main.getString(R.string.text_stop)) main.imageService.toServiceMsg("PrintStop")
    }
    /**
     * One button sends three commands, chosen by the text viewPrintSetButton gave it: Pause in
     * state 13, Resume in states 14 and 15, Range in idle state 0.
     */
    private fun onPrintPauseClick(main: HomeActivity, view: View) {
        if (main.buttonPrintPause?.text == main.getString(R.string.text_pause)) main.imageService.toServiceMsg("PrintPause")
        else if (main.buttonPrintPause?.text == main.getString(R.string.text_resume)) main.imageService.toServiceMsg("PrintResume")
        else if (main.buttonPrintPause?.text == main.getString(R.string.text_range)) main.imageService.toWifiDataStreamRangeStart(0,0)
    }
    /**
     * Builds the back menu. Items are hidden by position, so the order in popup_menu_back matters.
     * On the mode page positions 3 and 4 are hidden; on the print page with printCodeType 1,
     * positions 1 to 3 are hidden.
     */
    private fun homeNavigateBack(){
        val popupMenu = PopupMenu(this, buttonNavigateBack)
        popupMenu.menuInflater.inflate(R.menu.popup_menu_back,popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            when(it.itemId) {
                R.id.menu_back_new -> {
                    // The page is reset to home before NewActivity opens, so a return with forward
                    // 0 leaves the home page showing.
                    Definition.homeViewPage = 1
                    homeViewPageUpdate()
                    homeGoNewActivity(false)
                }
                R.id.menu_back_edit -> {
                    homeGoEditActivity(false)
                }
                R.id.menu_back_mode -> {
                    homeGoModeActivity(false)
                }
                R.id.menu_back_home -> {
                    Definition.homeViewPage = 1
                    homeViewPageUpdate()
                }
                R.id.menu_back_prepare -> {
                    homeGoPrepareActivity(false)
                }
            }
            true
        }
        if(Definition.homeViewPage == 4){
            popupMenu.menu.getItem(3).isVisible = false
            popupMenu.menu.getItem(4).isVisible = false
        }
        else if(Definition.homeViewPage == 6){
            if(Definition.printCodeType == 1){
                popupMenu.menu.getItem(1).isVisible = false
                popupMenu.menu.getItem(2).isVisible = false
                popupMenu.menu.getItem(3).isVisible = false
            }
        }
        popupMenu.show()
    }

    /**
     * Starts the device list empty with single choice mode, so checkedItemPosition identifies the
     * picked row for the OK handler.
     */
    private fun homeConnectListInit() {
        comingDeviceList.clear()
        val adapter =
                ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_list_item_single_choice,
                        comingDeviceList
                )
        listViewDeviceList?.adapter = adapter
        listViewDeviceList?.setOnItemClickListener { parent, _, position, _ ->
            val str = parent.getItemAtPosition(position) as String
            parent.getItemIdAtPosition(position)
        }
        listViewDeviceList?.itemsCanFocus = false
        listViewDeviceList?.choiceMode = ListView.CHOICE_MODE_SINGLE
    }

    /**
     * Rebuilds the rows from Definition.deviceComingList, prefixes the currently connected device
     * with On, and installs a new adapter. If no row is checked afterwards, the first one is
     * checked. Example: devices a and b with b connected give the rows a and On -> b, with a
     * checked.
     */
    private fun homeConnectListRefresh() {
        comingDeviceList.clear()
        for (i in 0..Definition.deviceComingList.size - 1) {
            if (Definition.connectionInfo.name == Definition.deviceComingList[i].name)
                comingDeviceList.add("On ->  " + Definition.deviceComingList[i].name)
            else
                comingDeviceList.add(Definition.deviceComingList[i].name)
        }
        val adapter =
                ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_list_item_single_choice,
                        comingDeviceList
                )
        listViewDeviceList?.adapter = adapter
        if (listViewDeviceList!!.checkedItemPosition < 0)
            listViewDeviceList?.setItemChecked(0, true)
    }

    /**
     * Empties the rows by installing a fresh adapter over the cleared list.
     */
    private fun homeConnectListClear() {
        comingDeviceList.clear()
        val adapter =
                ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_list_item_single_choice,
                        comingDeviceList
                )
        listViewDeviceList?.adapter = adapter
    }

    /**
     * Inflates a fresh list view for every opening, so listViewDeviceList always points at the
     * current dialog. OK with at least one row connects to the checked device, asking first when
     * its state is OthersOn. Cancel or backing out sends ConnectStop. OK with no rows closes the
     * dialog without sending ConnectConfirm or ConnectStop.
     */
    private fun homeConnectListStart() {
        val context = this
        layoutDeviceList = null
        listViewDeviceList = null
        layoutDeviceList = View.inflate(context, R.layout.layout_start_list, null)
        listViewDeviceList = layoutDeviceList!!.findViewById(R.id.listView_gallery)

        homeConnectListInit()

        AlertDialog.Builder(context)
                .setTitle(getString(R.string.main_text_online_list))
                .setView(layoutDeviceList)
                .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                    if (listViewDeviceList!!.childCount > 0) {
                        // The checked row index is used directly in Definition.deviceComingList.
                        // This works because homeConnectListRefresh builds the rows in that list's
                        // order.
                        if (Definition.deviceComingList[listViewDeviceList!!.checkedItemPosition].state == "OthersOn") {
                            AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.text_info))
                                    .setMessage(
                                            getString(R.string.text_connection_new_other_left) + " "
                                                    + Definition.deviceComingList[listViewDeviceList!!.checkedItemPosition].name + " "
                                                    + getString(R.string.text_connection_new_other_right)
                                    )
                                    .setPositiveButton(
                                            getString(R.string.text_ok)
                                    ) { _, _ ->
                                        homeConnectConfirm(Definition.deviceComingList[listViewDeviceList!!.checkedItemPosition].name)
                                    }
                                    .setNeutralButton(getString(R.string.text_cancel)) { _, _ ->
                                    }
                                    .show()
                        } else
                            homeConnectConfirm(Definition.deviceComingList[listViewDeviceList!!.checkedItemPosition].name)
                    }
                }
                .setNegativeButton(getString(R.string.text_cancel)) { _, _ ->
                    homeConnectStop()
                }
                .setOnCancelListener {
                    homeConnectStop()
                }
                .show()
    }

    /**
     * Sends ConnectConfirm with the device name after a bar, so a device named dev1 gives
     * ConnectConfirm|dev1. It then empties the list and stops the DeviceComing refreshes.
     */
    private fun homeConnectConfirm(name: String) {
        val value = "ConnectConfirm" + "|" + name
        imageService.toServiceMsg(value)
        homeConnectListClear()
        homeConnectShowingList = false
    }

    /**
     * Internal because DeviceWaitForResponseThread calls it after asking the device to restart.
     */
    internal fun homeConnectStop() {
        val value = "ConnectStop"
        imageService.toServiceMsg(value)
        homeConnectListClear()
        homeConnectShowingList = false
    }

    /**
     * Dispatches the string messages that ImageCallbackHandler receives from the service, always
     * on the UI thread. Unknown messages and the empty branches do nothing. Several branches
     * change systemState before refreshing the print page.
     */
    internal fun homeGetServiceMsg(msg: String) {
        when (msg) {
            "ConnUnstableWarning" -> {
            }
            "ConnectionNoRespond" -> {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_warning))
                        .setMessage("No respond from device. Connection lost!")
                        .setPositiveButton(
                                getString(R.string.text_ok)
                        ) { _, _ ->
                        }
                        .show()
            }
            "DisconnectByDevice" -> {
                // The top line is refreshed and the dialog text is built while the device name is
                // still set; only then are the name and ip cleared.
                homeConnectTopMsgUpdate()
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.text_info))
                    .setMessage(
                        "Connection Lost!\nAnother user is connected to " +
                                Definition.connectionInfo.name + "!"
                    )
                    .setPositiveButton(
                        getString(R.string.text_ok)
                    ) { _, _ ->
                    }
                    .show()
                Definition.connectionInfo.name = ""
                Definition.connectionInfo.ip = ""
            }
            "DisconnectOk" -> {
                homeConnectTopMsgUpdate()
            }
            "ConnectOk" -> {
                homeConnectTopMsgUpdate()
            }
            "BackUserHome" -> {
                // States 23 and 24 turn the print page red, hide its progress, time and info
                // parts, and disable Start until another state arrives.
                Definition.systemState = 23 //回原点
                printPageViewUpdate()
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_warning))
                        .setMessage(getString(R.string.text_home_over_back_user))
                        .setPositiveButton(
                                getString(R.string.text_ok)
                        ) { _, _ ->
                        }
                        .show()
            }
            "BackDefaultHome" -> {
                Definition.systemState = 24 //回原点
                printPageViewUpdate()
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_warning))
                        .setMessage(getString(R.string.text_home_over_back_default))
                        .setPositiveButton(
                                getString(R.string.text_ok)
                        ) { _, _ ->
                            if (dialogCalibration?.isShowing == true)
                                dialogCalibration?.dismiss()
                        }
                        .show()
            }
            "UploadReady" -> {
            }
            "WifiOK" -> {
                // The three Wi-Fi replies are routed by firmware version to the matching result
                // dialog, and WifiError is treated the same as WifiFail.
                if (Definition.connectionInfo.version < 1.4f) {
                    wifiResponse(true)
                } else {
                    deviceSettingsResponse(true)
                }
            }
            "WifiFail" -> {
                if (Definition.connectionInfo.version < 1.4f) {
                    wifiResponse(false)
                } else {
                    deviceSettingsResponse(false)
                }
            }
            "WifiError" -> {
                if (Definition.connectionInfo.version < 1.4f) {
                    wifiResponse(false)
                } else {
                    deviceSettingsResponse(false)
                }
            }
            "InputOk" -> {
                // Reopens NewActivity with go_edit set.
                homeGoEditActivity(true)
            }
            "ViewHomeUpdate" -> {
                homeConnectTopMsgUpdate()
                homeViewPageUpdate()
            }
            "ConvertOk" -> {
                modePageConvertOk()
            }
            "ToCodeOk" -> {
                printPagePreviewPaint()
            }
            "ToCodeFail" -> {
            }
            "ViewPrintUpdate" -> {
                // This case applies when the print page is idle and waiting for the last file
                // (printCodeType 1) and the read has not succeeded: the user is told and sent home
                // when the dialog closes. Otherwise the print page is simply refreshed.
                if (Definition.homeViewPage == 6 && Definition.systemState == 0 && Definition.printCodeType == 1 && !Definition.printReadFileOk)
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.text_print_attention))
                            .setMessage(getString(R.string.text_print_back_home))
                            .setPositiveButton(
                                    getString(R.string.text_ok)
                            ) { _, _ ->
                            }
                            .setOnDismissListener {
                                Definition.homeViewPage = 1
                                // Reuses the ViewHomeUpdate branch to refresh the top line and
                                // switch to the home page.
                                homeGetServiceMsg("ViewHomeUpdate")
                            }
                            .show()
                else printPageViewUpdate()
            }
            "PrintStartFail" -> {
                // Back to idle 0 re-enables Start and Back and lets the wake lock go.
                Definition.systemState = 0
                printPageViewUpdate()
            }
            "PrintStartOk" -> {
                // State 12 disables Start and the option menu, hides the pause button and holds
                // the wake lock.
                Definition.systemState = 12
                printPageViewUpdate()
            }
            "PrintNoCover" -> {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_error))
                        .setMessage(getString(R.string.text_print_cover_error))
                        .setPositiveButton(
                                getString(R.string.text_ok)
                        ) { _, _ ->
                        }
                        .show()
            }
            "PrintLastFileError" -> {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_error))
                        .setMessage(getString(R.string.text_read_file_error))
                        .setPositiveButton(
                                getString(R.string.text_ok)
                        ) { _, _ ->
                        }
                        .show()
            }
            "PrintLastFileOK" -> {
                // Opens PrepareActivity with isForeword true, the same as the mode page OK button.
                homeGoPrepareActivity(true)
            }
            "DeviceComing" -> {
                // Refreshes only while the list dialog is open and at least one device is known.
                if(homeConnectShowingList && Definition.deviceComingList.size > 0)
                {
                    homeConnectListRefresh()
                    homeConnectTopMsgUpdate()
                }
            }
            "NewAppVersion" -> {
                // Compares the reported app version with 1.4 as floats. The settings save at the
                // end runs in both branches, so lastCheckTime is persisted whatever the outcome.
                if (Definition.newAppVersion > "1.4".toFloat()) {
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.text_update))
                            .setMessage("CarryLaser v" + Definition.newAppVersion + " " + getString(R.string.text_update_new_app))
                            .setPositiveButton(
                                    getString(R.string.text_upgrade)
                            ) { _, _ ->
                                val url = cipherMessage.decodeToReadableMsg(byteArrayOf(-25, -3, 77, 38, 108, 126, -63, 96, -87, 119, 20, 91, 54, 53, 18, -98, 44, 126, 16, 34, 44, -11, 13, 102, -15, 125, 13, 94, 46, 125, 70, -28, 118, -68, -104, 92, 36, -11, -111, 32, 42, 125, -50, -89), 0)
                                // Failures to open the address, such as no app that can handle it,
                                // are ignored.
                                try {
                                    val intent = Intent("android.intent.action.VIEW")
                                    intent.addCategory("android.intent.category.BROWSABLE")
                                    intent.data = Uri.parse(url)
                                    startActivity(intent)
                                } catch (e: Exception) {
                                }
                            }
                            .setNegativeButton(
                                    getString(R.string.text_cancel)
                            ) { _, _ ->
                            }
                            .show()
                } else {
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.text_update))
                            .setMessage(getString(R.string.text_update_to_date))
                            .setPositiveButton(
                                    getString(R.string.text_ok)
                            ) { _, _ ->
                            }
                            .show()
                }
                homePageSaveSettings()
            }
            "QuadDataIn" -> {
                homeQuadCorrect()
            }
            "UploadOk",
            "UploadFail",
            "UploadCancel" -> {
            }
        }
    }

    /**
     * Builds the top status line from Definition. It starts with an optional FACTORY prefix, then
     * shows either red disconnected text or the device name with a cover note and the image
     * direction. Example: connected to dev1 with cover state 3 and direction 2 gives dev1 | <cover
     * ok> | <normal> in cyan. Cover state 1 adds a leading space and turns the text yellow.
     */
    private fun homeConnectTopMsgUpdate() {
        var str = ""
        if (Definition.factorySettingsMode)
            str = str + "FACTORY | "
        if (!Definition.udpConnectOk) {
            str = str + getString(R.string.text_connection_off)
            textViewConnection?.setTextColor(Color.RED)
        } else {
            when (Definition.safetyCoverState) {
                1 -> {
                    str = str + " " + Definition.connectionInfo.name + " | " + getString(R.string.text_connection_cover_none)
                    textViewConnection?.setTextColor(Color.YELLOW)
                }
                3 -> {
                    str = str + Definition.connectionInfo.name + " | " + getString(R.string.text_connection_cover_ok)
                    textViewConnection?.setTextColor(Color.rgb(0, 255, 255))
                }
                else -> {
                    str = str + " " + Definition.connectionInfo.name
                    textViewConnection?.setTextColor(Color.rgb(0, 255, 255))
                }
            }
            when (Definition.imageDirState) {
                0 -> str = str + " | " + getString(R.string.text_top_info_image_vertical)
                1 -> str = str + " | " + getString(R.string.text_top_info_image_inverted)
                2 -> str = str + " | " + getString(R.string.text_top_info_image_normal)
                3 -> str = str + " | " + getString(R.string.text_top_info_image_horizontal)
            }
        }
        textViewConnection?.text = str
    }

    // home connect

    private fun homePageAutoConnectStart() {
        // Auto-connects at start, off the UI thread. After 200 ms it sends ConnectStart, then
        // polls every 100 ms, ten times in all, for the first device whose state does not contain
        // OthersOn, and connects to it. If none turns up, the first device owned by someone else
        // is offered in a dialog. With no device at all nothing happens.
        object : Thread() {
            override fun run() {
                // imageService is first used after this 200 ms pause and throws if the binding has
                // not completed by then.
                sleep(200)
                imageService.toServiceMsg("ConnectStart")
                var waitTime = 0
                do {
                    sleep(100)
                    // With an empty list the range 0..-1 is empty, so the loop body does not run.
                    for (i in 0.rangeTo(Definition.deviceComingList.size - 1)) {
                        if (!Definition.deviceComingList[i].state.contains("OthersOn")) {
                            homeConnectConfirm(Definition.deviceComingList[i].name)
                            return
                        }
                    }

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

                // break stops after the first OthersOn device, so at most one dialog is shown.
                for (i in 0.rangeTo(Definition.deviceComingList.size - 1)) {
                    if (Definition.deviceComingList[i].state.contains("OthersOn")) {
                        // The dialog must be built on the UI thread, so it is posted there from
                        // this background thread.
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
                        break
                    }
                }
            }
        }.start()
    }

    // home settings read/save

    private fun homePageSaveSettings() {
        // Writes the print parameters and the security code to MyPrefsFile with apply, which saves
        // asynchronously. lastCheckTime is written only when it is 0 or more, so the -1 that
        // homePageReadSettings uses for a missing value is never stored.
        val pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val editor = pref.edit()

        editor.putInt("OutputRate", Definition.printOutParams.speed)
        editor.putInt("OutputSpindle", Definition.printOutParams.laser)
        editor.putInt("OutputDpm", Definition.printOutParams.dpm)
        editor.putInt("OutputPointTime", Definition.printOutParams.time)
        editor.putFloat("OutputSizeX", Definition.printOutParams.size.x)
        editor.putFloat("OutputSizeY", Definition.printOutParams.size.y)
        editor.putString("SETTINGS_SECURITY_CODE", Definition.securityCode)
        if(Definition.localDeviceInfo.lastCheckTime>=0){
            editor.putInt("LAST_CHECK_TIME", Definition.localDeviceInfo.lastCheckTime)
        }
        editor.apply()
    }

    /**
     * Loads the values that homePageSaveSettings writes. The first-start defaults are speed 1000,
     * laser 1, dpm 5, point time 1, size 50 x 50, and the current in-memory security code.
     */
    private fun homePageReadSettings() {
        val pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)

        Definition.printOutParams.speed = pref.getInt("OutputRate", 1000)
        Definition.printOutParams.laser = pref.getInt("OutputSpindle", 1)
        Definition.printOutParams.dpm = pref.getInt("OutputDpm", 5)
        Definition.printOutParams.time = pref.getInt("OutputPointTime", 1)
        Definition.printOutParams.size = PointF(
                pref.getFloat("OutputSizeX", 50f),
                pref.getFloat("OutputSizeY", 50f)
        )
        Definition.securityCode = pref.getString("SETTINGS_SECURITY_CODE", Definition.securityCode).toString()
        // -1 marks that no check time has been saved yet.
        Definition.localDeviceInfo.lastCheckTime = pref.getInt("LAST_CHECK_TIME", -1)

    }

    /**
     * Internal for PrintPagePreviewThread, which records the new code name here once a preview is
     * ready.
     */
    internal fun homePageSaveLastCodeName() {
        val pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val editor = pref.edit()

        editor.putString("CODE_LAST_NAME", Definition.printCodeName)
        editor.apply()
    }

    /**
     * Used by homeGoPrintActivity when printCodeName is still empty, so the stored name can be
     * compared with printOutParams.name.
     */
    private fun homePageReadLastCodeName() {
        val pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)

        Definition.printCodeName = pref.getString("CODE_LAST_NAME", Definition.printCodeName).toString()
    }

    // home mode page functions

    private fun homeGoModeActivity(isForeword: Boolean) {

        // Opens the mode page after loading the stored image parameters into the bars with the
        // inverse of the listener mappings: beta -20 gives progress 80, alpha 1.25 gives 125,
        // threshold 10 gives 110. When a bar position actually changes, onProgressChanged writes
        // the value back from the bar. Contrast therefore keeps only two decimals; for example,
        // 1.257 becomes 1.25.
        Definition.homeViewPage = 4
        seekBarModeBrightness?.progress = Definition.imageColorParams.beta + 100
        seekBarModeContrast?.progress = (Definition.imageColorParams.alpha * 100).toInt()
        seekBarModeWhiteClip?.progress = Definition.imageColorParams.clip
        seekBarModeWhiteness?.progress = Definition.imageColorParams.threshold + 100
        textViewModeBrightness?.text = getString(R.string.text_mode_brightness) + ": " + Definition.imageColorParams.beta
        textViewModeContrast?.text = getString(R.string.text_mode_contrast) + ":  " +
                (seekBarModeContrast!!.progress - 100).toString()
        textViewModeWhiteClip?.text = getString(R.string.text_mode_white_clip) + ": " + Definition.imageColorParams.clip
        textViewModeWhiteness?.text = getString(R.string.text_mode_whiteness) + ": " + Definition.imageColorParams.threshold
        homeViewPageUpdate()

        // Mode 0 means no mode has been chosen yet, so OK stays off. If an edited image exists, it
        // is shown and callOnClick opens the mode selector right away; without one, the user is
        // warned and selection is disabled. For a chosen mode both buttons are enabled and the
        // last final image is shown.
        if (Definition.printOutParams.imageMode == 0) {
            buttonModeOk?.isEnabled = false
            if (filePathImageEdited.exists()) {
                modePageImageShow(filePathImageEdited.toString())
                buttonModeSelect?.isEnabled = true
                buttonModeSelect?.callOnClick()
            } else {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_warning))
                        .setMessage(getString(R.string.image_mode_blank_image))
                        .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                        }
                        .show()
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

        // Each click opens an Anko selector listing imageModeNameList, and ModePageSelectListener
        // handles the pick.
        buttonModeSelect?.setOnClickListener(View.OnClickListener {
            selector(getString(R.string.image_mode_selector), this.imageModeNameList, ModePageSelectListener(this))
        })
    }

    /**
     * BitmapFactory.decodeFile returns null for a missing or undecodable file instead of throwing,
     * and a null bitmap leaves the view empty.
     */
    private fun modePageImageShow(pathIn: String) {
        try {
            val bitmap = BitmapFactory.decodeFile(pathIn)
            imageViewMode!!.setImageBitmap(bitmap)

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Reply to a finished conversion: shows the final image, re-enables both mode buttons and
     * stops the indeterminate bars with 10001.
     */
    private fun modePageConvertOk() {
        modePageImageShow(filePathImageFinal.toString())

        buttonModeOk?.isEnabled = true
        buttonModeSelect?.isEnabled = true
        setProgressBarValue(10001)
        assistProcess.assistProcessResetNewPrint()

    }

    // print related
    private fun homeGoPrintActivity() {

        // Opens the print page. For a new image (printCodeType 2) without a generated code, the
        // final image is shown and its conversion to print code is started; the ToCodeOk reply
        // leads to printPagePreviewPaint. If a code is already made, the saved preview is shown.
        // For other types the preview appears only when printOutParams.name equals the last code
        // name, which is loaded from preferences if empty; otherwise a spacer takes its place.
        Definition.homeViewPage = 6
        homeViewPageUpdate()

        if (Definition.printCodeType == 2) {
            val splitLine: Space = findViewById(R.id.space_print_opposite)
            splitLine.visibility = View.GONE
            imageViewPrintPreview?.visibility = View.VISIBLE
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
                // 10001 ends any indeterminate state left from earlier work and fills the bars.
                setProgressBarValue(10001)
            }
        } else if (Definition.printCodeType == 1) {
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

    /**
     * Same null handling as modePageImageShow, but for the print preview view.
     */
    private fun printImageShow(pathIn: String) {
        try {

            val bitmap = BitmapFactory.decodeFile(pathIn)
            imageViewPrintPreview!!.setImageBitmap(bitmap)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    private fun printPageImageToCodeStart() {
        // The file is checked again on the thread, and a missing file sends nothing. A
        // RemoteException is only logged.
        object : Thread() {
            override fun run() {
                if (filePathImageFinal.exists()) {
                    try {
                        imageService.imageServiceImageToCode(filePathImageFinal.toString())
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
            }
        }.start()
    }

    /**
     * Refreshes the whole print page from Definition.systemState; every message that changes the
     * state calls this.
     */
    internal fun printPageViewUpdate() {
        viewPrintSetText()
        viewPrintSetVisible()
        viewPrintSetButton()
        viewPrintSetColor()
        viewPrintSetWakLock()
    }

    private fun viewPrintSetVisible() {
        textViewPrintProgress?.visibility = View.GONE
        linearLayoutPrintTime?.visibility = View.GONE
        // && binds tighter than ||, so the info block shows when a new code is ready (type 2) or
        // the last file was read (type 1). The state cases below can override this.
        linearLayoutPrintInfo?.visibility =
            if (
                Definition.printCodeType == 2 &&
                Definition.printNewCodeOk ||
                Definition.printCodeType == 1 &&
                Definition.printReadFileOk
            ) View.VISIBLE else View.GONE

        Log.i(TAG, "view print set visible..." + linearLayoutPrintInfo?.let { it.visibility == View.VISIBLE })
        // States 0, 12 and 16 hide progress and time, and 13 to 15 show them. States 2 and 3 force
        // the info block visible, and 23 and 24 hide everything. Other states keep the defaults
        // set above.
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

    /**
     * Sets the main status text for each known state. In state 0 it also builds the print info
     * lines from printOutParams. Example for mode 3 with dpm 5, time 2, minLaser 10 and laser 80:
     * the rate line becomes a time line of 2 ms, and the laser line reads 10 ~ 80 %.
     */
    private fun viewPrintSetText() {
        when (Definition.systemState) {
            0 -> {

                textViewPrintMain?.text = getString(R.string.text_ready_start)
                textViewPrintInfoMode?.text =
                    getString(R.string.text_mode) + ": " + (
                            if (Definition.printOutParams.imageMode in 1..5) (imageModeNameList[(Definition.printOutParams.imageMode - 1)])
                            else (getString(R.string.text_error))
                            )
                textViewPrintInfoSize?.text =
                    getString(R.string.text_print_size) + ": " + Definition.printOutParams.size.x + " x " + Definition.printOutParams.size.y + " mm"
                textViewPrintInfoDpm?.text =
                    if (Definition.printOutParams.imageMode != 5) {
                        getString(R.string.text_dpm) + ": " + Definition.printOutParams.dpm + " dots/mm"
                    } else {
                        ""
                    }
                textViewPrintInfoDpm?.visibility =
                    if (Definition.printOutParams.imageMode != 5) View.VISIBLE else View.GONE
                textViewPrintInfoRate?.text =
                    if (Definition.printOutParams.imageMode != 3 && Definition.printOutParams.imageMode != 4) {
                        getString(R.string.text_rate) + ": " + Definition.printOutParams.speed + " mm/min"
                    } else {
                        getString(R.string.text_time) + ": " + Definition.printOutParams.time + " ms"
                    }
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

            // Each call in state 15 opens another warning dialog, so every refresh in this state
            // adds one more.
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

    /**
     * Wake locks count acquisitions by default. The isHeld checks keep at most one acquire
     * outstanding, so a single release frees it.
     */
    private fun viewPrintSetWakLock() {
        // Hold the wake lock while uploading, preparing, printing or ranging
        when (Definition.systemState) {
            2, 3, 12, 13, 16 -> {
                if (!wakeLock.isHeld) {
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

    /**
     * Starts from the running defaults (Back off, options on, Start reads Stop, pause shown) and
     * adjusts them per state. Only state 0 enables Back and shows Start with Range. States 2 and
     * 12 also lock the options menu and Start. Unlisted states disable Start and hide pause.
     */
    private fun viewPrintSetButton() {
        buttonNavigateBack?.isEnabled = false
        buttonNavigateOption?.isEnabled = true
        buttonPrintStart?.text = getString(R.string.text_stop)
        buttonPrintStart?.isEnabled = true
        buttonPrintPause?.visibility = View.VISIBLE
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

    /**
     * Yellow for states 4, 12 and 14, red for 15, 23 and 24, and green for all other states.
     */
    private fun viewPrintSetColor() {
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
     * Called from the service callback and from this class. Negative values make the bars
     * indeterminate. Values above 10000 (10001 by convention here) make them determinate and full.
     * Values 0..10000 are progress in hundredths of a percent and also refresh the run, total and
     * remaining time texts.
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
                // This branch does not leave indeterminate mode, so callers first pass 10001 when
                // they need that.
                progressBarBottom!!.progress = value
                progressBarTop!!.progress = value
                // Example: 4567 gives 45.67 %, and 5 gives 0.05 % because of the zero padding.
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

    /**
     * Leaving indeterminate mode also sets both bars full.
     */
    private fun setProgressBarMode(isIndeterminate: Boolean) {
        progressBarTop?.isIndeterminate = isIndeterminate
        progressBarBottom?.isIndeterminate = isIndeterminate
        if (!isIndeterminate) {
            progressBarTop?.progress = 10000
            progressBarBottom?.progress = 10000
        }
    }

    /**
     * Returns true when connected; otherwise it warns and returns false so the caller stops.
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
            // 10001 first takes the bars out of indeterminate mode, then 0 empties them and resets
            // the percent text to 0.00 %.
            setProgressBarValue(10001)
            setProgressBarValue(0)
            imageService.toServicePrintStart()
        } catch (exception: RemoteException) {
            exception.printStackTrace()
        }
    }

    /**
     * Starts preview rendering. The bars go indeterminate, a PaintView is sized to the preview
     * view's current width and height, and PrintPagePreviewThread waits for the bitmap. A preview
     * view that has not been laid out, for example while GONE, reports 0 x 0.
     */
    private fun printPagePreviewPaint(){

        setProgressBarValue(-1)
        val paintView = PaintView()
        paintView.paintViewPreview(imageViewPrintPreview!!.width, imageViewPrintPreview!!.height)
        val printPagePreviewPaintThread = PrintPagePreviewThread(paintView, this)
        printPagePreviewPaintThread.start()
    }

    private fun homeSetCalibration() {
        // Enters calibration state 22 and opens the move dialog. SetNewHome|16 is sent on opening.
        // Holding an arrow sends 10 (up), 11 (down), 12 (left) or 13 (right), and releasing sends
        // StopNewHome. Closing sends 15 after OK and 14 otherwise. Up is handled inline; the other
        // keys use helper methods with the same logic and a 100 ms gap.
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
        // The shared layout also has eight function buttons, and calibration uses none of them.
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

        imageService.toServiceMsg("SetNewHome|16")

        buttonUp.setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // keyState records that a move has started: every direction key sets it to 1, and
                // only a release while it is 1 sends StopNewHome and re-arms the timer.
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
            // Returning false lets the button's own touch handling run as well.
            false
        })
        buttonDown.setOnTouchListener { view, event -> homeSetCalibrationDown(keyTime, 100, this, textViewMsg, keyState, view, event) }
        buttonLeft.setOnTouchListener { view, event -> homeSetCalibrationLeft(keyTime, 100, this, textViewMsg, keyState, view, event) }
        buttonRight.setOnTouchListener { view, event -> homeSetCalibrationRight(keyTime, 100, this, textViewMsg, keyState, view, event) }

        val isSave = Ref.BooleanRef()
        isSave.element = false

        // The OK handler runs before the dialog is dismissed, so isSave is already true when the
        // dismiss listener reads it. Cancel and back leave it false.
        val builderView = AlertDialog.Builder(this)
            .setView(viewCalibration)
            .setPositiveButton(getString(R.string.text_ok), DialogInterface.OnClickListener { di, i -> homeSetCalibrationOk(isSave, di, i) })
            .setNeutralButton(getString(R.string.text_cancel), null)
            .setOnDismissListener(DialogInterface.OnDismissListener { di -> homeSetCalibrationDismiss(isSave, this, di) })
        // show() both builds and displays the dialog, and the returned instance is kept.
        dialogCalibration = builderView.show()
    }

    // Calibration "down" key: starts moving while pressed (at most once per i ms), stops on release.
    private fun homeSetCalibrationDown(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, event: MotionEvent): Boolean {
        // A press starts a move only if more than i ms have passed since the last release, so quick
        // repeated taps are dropped. keyState ensures that StopNewHome is sent only after a start
        // was actually sent.
        if (event.action == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - keyTime.element > i) { activity.imageService.toServiceMsg("SetNewHome|11"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_down)); keyState.element = 1; }
        if (event.action == MotionEvent.ACTION_UP && keyState.element == 1) { activity.imageService.toServiceMsg("StopNewHome"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_idle)); keyTime.element = System.currentTimeMillis(); keyState.element = 0; }
        return false
    }

    // Calibration "left" key.
    private fun homeSetCalibrationLeft(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - keyTime.element > i) { activity.imageService.toServiceMsg("SetNewHome|12"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_left)); keyState.element = 1; }
        if (event.action == MotionEvent.ACTION_UP && keyState.element == 1) { activity.imageService.toServiceMsg("StopNewHome"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_idle)); keyTime.element = System.currentTimeMillis(); keyState.element = 0; }
        return false
    }

    // Calibration "right" key.
    private fun homeSetCalibrationRight(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - keyTime.element > i) { activity.imageService.toServiceMsg("SetNewHome|13"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_right)); keyState.element = 1; }
        if (event.action == MotionEvent.ACTION_UP && keyState.element == 1) { activity.imageService.toServiceMsg("StopNewHome"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_idle)); keyTime.element = System.currentTimeMillis(); keyState.element = 0; }
        return false
    }

    /**
     * Only records the choice. The command is sent by the dismiss handler, which runs for every
     * way of closing.
     */
    private fun homeSetCalibrationOk(isSave: Ref.BooleanRef, di: DialogInterface, i: Int) {
        isSave.element = true
    }

    // On dismiss: save or discard the new home position, then leave the calibration state.
    private fun homeSetCalibrationDismiss(isSave: Ref.BooleanRef, activity: HomeActivity, di: DialogInterface) {
        if (isSave.element) { activity.imageService.toServiceMsg("SetNewHome|15") } else { activity.imageService.toServiceMsg("SetNewHome|14") }
        // The state is reset only if it is still 22, so a state the service set meanwhile, such as
        // 24 from BackDefaultHome, is kept.
        if (Definition.systemState == 22) { Definition.systemState = 0 }
    }

    private fun homeFactorySettings() {
        // Factory test dialog, in state 31. It has the same hold-to-move keys as calibration, but
        // sends FactorySetHome codes 10..13 and FactorySetStop. The eight function buttons become
        // laser power toggles. Closing sends FactorySetHome|100 after OK, to save, or |14
        // otherwise.
        Definition.systemState = 31
        val context: Context = this@HomeActivity
        viewFactorySettings = View.inflate(context, R.layout.layout_factory, null)
        val imageView: ImageView = viewFactorySettings.findViewById(R.id.imageView_factory_name)
        val textViewInfo: TextView = viewFactorySettings.findViewById(R.id.textView_factory_info)
        val factoryButtonUp: Button = viewFactorySettings.findViewById(R.id.button_factory_up)
        val factoryButtonDown: Button = viewFactorySettings.findViewById(R.id.button_factory_down)
        val factoryButtonRight: Button = viewFactorySettings.findViewById(R.id.button_factory_right)
        val factoryButtonLeft: Button = viewFactorySettings.findViewById(R.id.button_factory_left)
        val textViewFunc: TextView = viewFactorySettings.findViewById(R.id.textView_factory_func)
        val buttonFunc0: Button = viewFactorySettings.findViewById(R.id.button_factory_func0)
        val buttonFunc1: Button = viewFactorySettings.findViewById(R.id.button_factory_func1)
        val buttonFunc2: Button = viewFactorySettings.findViewById(R.id.button_factory_func2)
        val buttonFunc3: Button = viewFactorySettings.findViewById(R.id.button_factory_func3)
        val buttonFunc4: Button = viewFactorySettings.findViewById(R.id.button_factory_func4)
        val buttonFunc5: Button = viewFactorySettings.findViewById(R.id.button_factory_func5)
        val buttonFunc6: Button = viewFactorySettings.findViewById(R.id.button_factory_func6)
        val buttonFunc7: Button = viewFactorySettings.findViewById(R.id.button_factory_func7)
        val factoryButtonOta: Button = viewFactorySettings.findViewById(R.id.button_factory_ota)
        textViewFunc.setText("激光")
        buttonFunc0.setText("1%")
        buttonFunc1.setText("5%")
        buttonFunc2.setText("10%")
        buttonFunc3.setText("20%")
        buttonFunc4.setText("30%")
        buttonFunc5.setText("40%")
        buttonFunc6.setText("50%")
        buttonFunc7.setText("100%")
        imageView.setImageDrawable(resources.getDrawable(R.drawable.text_factorysettings))
        textViewInfo.textColor = Color.GREEN
        textViewInfo.setText(getString(R.string.text_calibration_state_idle))
        // keyTime and keyState are shared by all four arrow keys, so releasing any key restarts
        // the 100 ms gap for all of them.
        val keyTime = Ref.LongRef()
        keyTime.element = System.currentTimeMillis()
        val keyState = Ref.IntRef()
        keyState.element = 0
        imageService.toServiceMsg("FactorySetHome|16")
        factoryButtonUp.setOnTouchListener { view, event -> if (event.action == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - keyTime.element > 100) { imageService.toServiceMsg("FactorySetHome|10"); textViewInfo.setText(getString(R.string.text_calibration_state_up)); keyState.element = 1; }; if (event.action == MotionEvent.ACTION_UP && keyState.element == 1) { imageService.toServiceMsg("FactorySetStop"); textViewInfo.setText(getString(R.string.text_calibration_state_idle)); keyTime.element = System.currentTimeMillis(); keyState.element = 0; }; false }
        factoryButtonDown.setOnTouchListener { view, event -> if (event.action == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - keyTime.element > 100) { imageService.toServiceMsg("FactorySetHome|11"); textViewInfo.setText(getString(R.string.text_calibration_state_down)); keyState.element = 1; }; if (event.action == MotionEvent.ACTION_UP && keyState.element == 1) { imageService.toServiceMsg("FactorySetStop"); textViewInfo.setText(getString(R.string.text_calibration_state_idle)); keyTime.element = System.currentTimeMillis(); keyState.element = 0; }; false }
        factoryButtonLeft.setOnTouchListener(HomeFactoryTouchListener(keyTime, 100, this@HomeActivity, textViewInfo, keyState))
        factoryButtonRight.setOnTouchListener { view, event -> homeFactorySettingsRight(keyTime, 100, this@HomeActivity, textViewInfo, keyState, view, event) }
        // Holds the percentage of the power level last switched on, or 0; shared by all eight
        // laser buttons.
        val factoryLaserStatus = Ref.IntRef()
        factoryLaserStatus.element = 0
        buttonFunc0.setOnTouchListener { view, event -> homeFactorySettingsLaser1(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc1.setOnTouchListener { view, event -> homeFactorySettingsLaser5(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc2.setOnTouchListener { view, event -> homeFactorySettingsLaser10(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc3.setOnTouchListener { view, event -> homeFactorySettingsLaser20(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc4.setOnTouchListener { view, event -> homeFactorySettingsLaser30(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc5.setOnTouchListener { view, event -> homeFactorySettingsLaser40(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc6.setOnTouchListener { view, event -> homeFactorySettingsLaser50(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc7.setOnTouchListener { view, event -> homeFactorySettingsLaser100(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        factoryButtonOta.setOnClickListener { view -> homeFactorySettingsOta(this@HomeActivity, view) }
        val isSave = Ref.BooleanRef()
        isSave.element = false
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        // Same OK-then-dismiss order as calibration: isSave is set before the dismiss listener
        // reads it.
        builder.setView(viewFactorySettings).setPositiveButton(getString(R.string.text_ok), DialogInterface.OnClickListener { di: DialogInterface, i: Int -> homeFactorySettingsOk(isSave, di, i) }).setNeutralButton(getString(R.string.text_cancel), null).setOnDismissListener(DialogInterface.OnDismissListener { di: DialogInterface -> homeFactorySettingsDismiss(isSave, this@HomeActivity, di) })
        val factoryDialog: Dialog = builder.show()
        dialogFactorySettings = factoryDialog
    }

    // Holding the key moves left; releasing it stops and restarts the debounce interval i.
    internal fun homeFactorySettingsLeft(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View?, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - keyTime.element > i) {
            activity.imageService.toServiceMsg("FactorySetHome|12")
            textViewMsg.text = activity.getString(R.string.text_calibration_state_left)
            keyState.element = 1
        }
        if (motionEvent.action == MotionEvent.ACTION_UP && keyState.element == 1) {
            activity.imageService.toServiceMsg("FactorySetStop")
            textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
            keyTime.element = System.currentTimeMillis()
            keyState.element = 0
        }
        return false
    }

    // Holding the key moves right; releasing it stops and restarts the debounce interval i.
    private fun homeFactorySettingsRight(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - keyTime.element > i) {
            activity.imageService.toServiceMsg("FactorySetHome|13")
            textViewMsg.text = activity.getString(R.string.text_calibration_state_right)
            keyState.element = 1
        }
        if (motionEvent.action == MotionEvent.ACTION_UP && keyState.element == 1) {
            activity.imageService.toServiceMsg("FactorySetStop")
            textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
            keyTime.element = System.currentTimeMillis()
            keyState.element = 0
        }
        return false
    }

    // The laser power handlers below toggle the laser at one power level on each release.
    private fun homeFactorySettingsLaser1(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            activity.imageService.toServiceMsg("FactorySetHome|20")
            if (factoryLaserStatus.element == 1) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光1%已打开"
                factoryLaserStatus.element = 1
            }
        }
        return false
    }

    private fun homeFactorySettingsLaser5(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            activity.imageService.toServiceMsg("FactorySetHome|21")
            if (factoryLaserStatus.element == 5) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光5%已打开"
                factoryLaserStatus.element = 5
            }
        }
        return false
    }

    private fun homeFactorySettingsLaser10(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            activity.imageService.toServiceMsg("FactorySetHome|22")
            if (factoryLaserStatus.element == 10) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光10%已打开"
                factoryLaserStatus.element = 10
            }
        }
        return false
    }

    private fun homeFactorySettingsLaser20(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            activity.imageService.toServiceMsg("FactorySetHome|24")
            if (factoryLaserStatus.element == 20) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光20%已打开"
                factoryLaserStatus.element = 20
            }
        }
        return false
    }

    private fun homeFactorySettingsLaser30(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            activity.imageService.toServiceMsg("FactorySetHome|26")
            if (factoryLaserStatus.element == 30) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光30%已打开"
                factoryLaserStatus.element = 30
            }
        }
        return false
    }

    private fun homeFactorySettingsLaser40(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            activity.imageService.toServiceMsg("FactorySetHome|28")
            if (factoryLaserStatus.element == 40) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光40%已打开"
                factoryLaserStatus.element = 40
            }
        }
        return false
    }

    private fun homeFactorySettingsLaser50(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            activity.imageService.toServiceMsg("FactorySetHome|30")
            if (factoryLaserStatus.element == 50) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光50%已打开"
                factoryLaserStatus.element = 50
            }
        }
        return false
    }

    private fun homeFactorySettingsLaser100(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            activity.imageService.toServiceMsg("FactorySetHome|40")
            if (factoryLaserStatus.element == 100) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光100%已打开"
                factoryLaserStatus.element = 100
            }
        }
        return false
    }

    /**
     * Sends OtaStart, opens the OTA progress dialog, then dismisses the factory dialog. That
     * dismissal runs homeFactorySettingsDismiss, which sends FactorySetHome|14 because OK was not
     * pressed and returns state 31 to 0.
     */
    private fun homeFactorySettingsOta(activity: HomeActivity, view: View) {
        activity.imageService.toServiceMsg("OtaStart|...")
        activity.otaViewStart()
        activity.dialogFactorySettings.dismiss()
    }

    private fun homeFactorySettingsOk(isSave: Ref.BooleanRef, dialogInterface: DialogInterface, i: Int) {
        isSave.element = true
    }

    private fun homeFactorySettingsDismiss(isSave: Ref.BooleanRef, activity: HomeActivity, dialogInterface: DialogInterface) {
        if (isSave.element) {
            activity.imageService.toServiceMsg("FactorySetHome|100")
        } else {
            activity.imageService.toServiceMsg("FactorySetHome|14")
        }
        // The state is reset only while it is still 31.
        if (Definition.systemState == 31) {
            Definition.systemState = 0
        }
    }

    private fun homeQuadCorrect() {
        // Also uses state 31. The fields are filled from two 2 x 2 arrays with different index
        // orders: X is [left or right][bottom or top], and Y is [bottom or top][left or right].
        // homeQuadCorrectSave must write them back in the same order. Example: X[1][0] is the
        // bottom-right x and Y[1][0] is the top-left y.
        Definition.systemState = 31
        viewQuadCorrect = View.inflate(this, R.layout.layout_quad_correct, null)
        val imageQuadName: ImageView = viewQuadCorrect.findViewById(R.id.imageView_quad_name)
        val textQuadInfo: TextView = viewQuadCorrect.findViewById(R.id.textView_quad_info)
        val topLeftX: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_top_left_x)
        val topLeftY: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_top_left_y)
        val topRightX: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_top_right_x)
        val topRightY: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_top_right_y)
        val bottomLeftX: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_bottom_left_x)
        val bottomLeftY: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_bottom_left_y)
        val bottomRightX: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_bottom_right_x)
        val bottomRightY: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_bottom_right_y)
        bottomLeftX.setText(Definition.factoryQuadCorrectX[0][0].toString())
        topLeftX.setText(Definition.factoryQuadCorrectX[0][1].toString())
        bottomRightX.setText(Definition.factoryQuadCorrectX[1][0].toString())
        topRightX.setText(Definition.factoryQuadCorrectX[1][1].toString())
        bottomLeftY.setText(Definition.factoryQuadCorrectY[0][0].toString())
        bottomRightY.setText(Definition.factoryQuadCorrectY[0][1].toString())
        topLeftY.setText(Definition.factoryQuadCorrectY[1][0].toString())
        topRightY.setText(Definition.factoryQuadCorrectY[1][1].toString())

        imageQuadName.setImageDrawable(resources.getDrawable(R.drawable.text_quad_correct))

        // A new BooleanRef starts false, so closing without OK sends nothing.
        val isSave = Ref.BooleanRef()
        val activity = this
        val builder = AlertDialog.Builder(this)
        builder.setView(viewQuadCorrect)
                .setPositiveButton(getString(R.string.text_ok)) { dialogInterface, i ->
                    homeQuadCorrectSave(bottomLeftX, topLeftX, bottomRightX, topRightX, bottomLeftY, bottomRightY, topLeftY, topRightY, isSave)
                }
                .setNeutralButton(getString(R.string.text_cancel), null)
                .setOnDismissListener { dialogInterface ->
                    homeQuadCorrectDismiss(isSave)
                }
        // Stored in dialogFactorySettings as well, replacing the factory dialog reference.
        dialogFactorySettings = builder.show()
    }

    // ---------- Factory Quad Correction ----------
    // Positive-button handler of the factory quad correction dialog: stores the entered corner values.
    private fun homeQuadCorrectSave(
        editTextBottomLeftX: EditText,
        editTextTopLeftX: EditText,
        editTextBottomRightX: EditText,
        editTextTopRightX: EditText,
        editTextBottomLeftY: EditText,
        editTextBottomRightY: EditText,
        editTextTopLeftY: EditText,
        editTextTopRightY: EditText,
        isSave: Ref.BooleanRef
    ) {
        // An empty field saves 0. Text that is not a number, such as a lone minus sign, makes
        // toFloat throw inside the click handler.
        Definition.factoryQuadCorrectX[0][0] =
            if (editTextBottomLeftX.text.isNotEmpty()) editTextBottomLeftX.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectX[0][1] =
            if (editTextTopLeftX.text.isNotEmpty()) editTextTopLeftX.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectX[1][0] =
            if (editTextBottomRightX.text.isNotEmpty()) editTextBottomRightX.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectX[1][1] =
            if (editTextTopRightX.text.isNotEmpty()) editTextTopRightX.text.toString().toFloat() else 0F

        Definition.factoryQuadCorrectY[0][0] =
            if (editTextBottomLeftY.text.isNotEmpty()) editTextBottomLeftY.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectY[0][1] =
            if (editTextBottomRightY.text.isNotEmpty()) editTextBottomRightY.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectY[1][0] =
            if (editTextTopLeftY.text.isNotEmpty()) editTextTopLeftY.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectY[1][1] =
            if (editTextTopRightY.text.isNotEmpty()) editTextTopRightY.text.toString().toFloat() else 0F
        isSave.element = true
    }

    // Dismiss handler of the factory quad correction dialog: sends the values if they were saved.
    private fun homeQuadCorrectDismiss(isSave: Ref.BooleanRef) {
        // The message carries no numbers. The values sit in Definition.factoryQuadCorrectX and Y,
        // written just before by homeQuadCorrectSave.
        if (isSave.element) {
            imageService.toServiceMsg("FactoryQuadCorrect")
        }
        if (Definition.systemState == 31) Definition.systemState = 0
    }

    // ---------- Wi-Fi UI ----------
    private fun wifiResponse(isOk: Boolean) {
        // Result dialog for the Wi-Fi replies on firmware before 1.4.
        if (isOk) {
            AlertDialog.Builder(this).setTitle(getString(R.string.text_info))
                .setMessage(getString(R.string.text_wifi_send_ok))
                .setPositiveButton(getString(R.string.text_ok)) { _, _ -> }.show()
        } else {
            AlertDialog.Builder(this).setTitle(getString(R.string.text_error))
                .setMessage(getString(R.string.text_wifi_setting_failed))
                .setPositiveButton(getString(R.string.text_ok)) { _, _ -> }.show()
        }
    }

    /**
     * Simple Wi-Fi form for firmware before 1.4, and both fields must be filled. The message is
     * SendToWifi: followed by a decoded header, then 102], then SSID, a bar and password; home and
     * pw give ...102]home|pw. The header bytes are the same as tokenString's in
     * deviceSettingsViewStart.
     */
    private fun wifiViewStart() {
        val view = View.inflate(this, R.layout.layout_wifi, null)
        var imageViewWifiName = view.findViewById<ImageView>(R.id.imageView_wifi_name)
        imageViewWifiName.setImageDrawable(resources.getDrawable(R.drawable.text_wifi))
        val editTextSSID = view.findViewById<EditText>(R.id.editText_wifi_ssid)
        val editTextPSWD = view.findViewById<EditText>(R.id.editText_wifi_password)

        AlertDialog.Builder(this)
            .setView(view)
            .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                if (editTextSSID.text.isNotEmpty() && editTextPSWD.text.isNotEmpty()) {
                    val mtcCode = cipherMessage.decodeToReadableMsg(
                        byteArrayOf(38, 119, -111, -29, 42, 122, 74, -102, 109, -7, 11, 86),
                        0
                    ) + "102]" + editTextSSID.text + "|" + editTextPSWD.text
                    imageService.toServiceMsg("SendToWifi:" + mtcCode)
                } else {
                    AlertDialog.Builder(this).setTitle(getString(R.string.text_error))
                        .setMessage(getString(R.string.text_wifi_empty_error))
                        .setPositiveButton(getString(R.string.text_ok)) { _, _ -> }.show()
                }
            }
            .setNeutralButton(getString(R.string.text_cancel), null)
            .show()
    }

    // ---------- OTA UI ----------
    @SuppressLint("SetTextI18n")
    private fun otaViewStart() {
        // Not cancelable, so it stays open until OtaUpdateProgressThread's completion dialog
        // closes it through dialogOta. The bar starts from the current otaProgressPercent.
        viewOta = View.inflate(this, R.layout.layout_ota, null)
        var imageViewOtaName = viewOta.findViewById<ImageView>(R.id.imageView_ota_name)
        imageViewOtaName.setImageDrawable(resources.getDrawable(R.drawable.text_ota))
        val textViewOtaTitle = viewOta.findViewById<TextView>(R.id.textView_ota_title)
        val textViewInfo = viewOta.findViewById<TextView>(R.id.textView_ota_info)
        val progressBar = viewOta.findViewById<ProgressBar>(R.id.progressBar_ota)

        textViewOtaTitle.text = "Device Upgrading, Please Wait!"
        textViewInfo.text = "..."
        progressBar.max = 100
        progressBar.progress = Definition.otaProgressPercent

        OtaUpdateProgressThread(this, progressBar, textViewInfo, this).start()

        val builder = AlertDialog.Builder(this)
        builder.setView(viewOta)
        builder.setCancelable(false)
        dialogOta = builder.show()
    }

    // ---------- Device Settings UI ----------
    private fun deviceSettingsResponse(isOk: Boolean) {
        // Result dialog for the Wi-Fi replies on firmware 1.4 and later. OK sends the restart
        // broadcast from a new thread, and Cancel returns systemState to 0.
        if (isOk) {
            AlertDialog.Builder(this).setTitle("Device Set OK!")
                .setMessage("Press OK to restart device or restart it later.")
                .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                    Thread {
                        // The action is a hidden string plus ".Action.RESTART_APP", sent off the UI thread.
                        this.sendBroadcast(
                            Intent(
                                cipherMessage.decodeToReadableMsg(byteArrayOf(), 0) + ".Action.RESTART_APP"
                            )
                        )
                    }.start()
                }
                .setNegativeButton(getString(R.string.text_cancel)) { _, _ ->
                    Definition.systemState = 0
                }
                .show()
        } else {
            AlertDialog.Builder(this).setTitle(getString(R.string.text_error))
                .setMessage(getString(R.string.text_wifi_setting_failed))
                .setPositiveButton(getString(R.string.text_ok)) { _, _ -> }.show()
        }
    }

    //device  initial for espconnection setting window
    private fun deviceSettingsViewStart() {
        // Builds the device settings dialog from Definition.espSettingsInfo. dialogWaiting is
        // passed by reference because it is filled later with the waiting dialog.
        val dialogWaiting = Ref.ObjectRef<Dialog>()
        viewDeviceSettings = View.inflate(this, R.layout.layout_device_settings, null)
        viewDeviceSettings.findViewById<ImageView>(R.id.imageView_device_settings_name).setImageDrawable(resources.getDrawable(R.drawable.text_device_settings))

        val context = this
        val textViewDeviceInfo : TextView = viewDeviceSettings.findViewById(R.id.textView_device_settings_info)
        val textViewFailReason : TextView = viewDeviceSettings.findViewById(R.id.textView_device_settings_reason)
        when {
            // In the status bits, 0x02 means connected as a station and wins over 0x04, access
            // point, so status 6 shows the station text. With neither bit set the error text is
            // shown.
            Definition.espSettingsInfo.status and 0x02 > 0 -> {
                textViewDeviceInfo.text = "${Definition.connectionInfo.name}  ${Definition.connectionInfo.version}.${Definition.connectionInfo.build}\n${getString(R.string.text_esp_settings_sta)}\nCONNECTED: ${Definition.espSettingsInfo.ssid}\nIP: ${Definition.espSettingsInfo.ip}"
            }
            Definition.espSettingsInfo.status and 0x04 > 0 -> {
                textViewDeviceInfo.text = "${Definition.connectionInfo.name}  ${Definition.connectionInfo.version}.${Definition.connectionInfo.build}\n${getString(R.string.text_esp_settings_ap)}\nAP: ${Definition.connectionInfo.name}\nIP: ${Definition.connectionInfo.ip}"
            }
            else -> textViewDeviceInfo.text = "${Definition.connectionInfo.name}  ${Definition.connectionInfo.version}.${Definition.connectionInfo.build}\nStarting Mode Error\nCONNECTED: ${Definition.espSettingsInfo.ssid}\nIP: ${Definition.espSettingsInfo.ip}"
        }
        // Reason 1 gives AP not Found, reason 2 gives Wrong Password, and any other value gives
        // Timeout.
        textViewFailReason.text = "Failed to connect to ${Definition.espSettingsInfo.ssid}${when(Definition.espSettingsInfo.reason)
        {
            1->"\nAP not Found"
            2->"\nWrong Password"
            else-> "\nTimeout"
        }}"
        textViewFailReason.textColor = Color.RED
        // The reason is shown only when the device is set to station mode (0) but reports just the
        // access point bit, not the station bit.
        textViewFailReason.visibility = if(Definition.espSettingsInfo.status and 0x02 == 0 && Definition.espSettingsInfo.status and 0x04 > 0 && Definition.espSettingsInfo.mode == 0) View.VISIBLE else View.GONE

        // Position 0 is station and position 1 is access point, the same numbering as
        // espSettingsInfo.mode.
        val modeName = arrayOf(getString(R.string.text_esp_settings_sta), getString(R.string.text_esp_settings_ap))
        val modeAdapter = ArrayAdapter(context, R.layout.layout_text_center, modeName)
        modeAdapter.setDropDownViewResource(R.layout.layout_text_center)
        val spinnerMode = viewDeviceSettings.findViewById<Spinner>(R.id.spinner_device_settings_mode)
        spinnerMode.prompt = "Channel"
        spinnerMode.adapter = modeAdapter
        spinnerMode.setSelection(0)
        // Swaps the visible field groups. A Spinner also reports its first selection once laid
        // out, so the dialog opens with the groups for the preset mode.
        spinnerMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                setModeView(viewDeviceSettings, position)
            }
            override fun onNothingSelected(parent: AdapterView<*>) { }
        }

        val channelList = mutableListOf<String>()
        // Channels 1 to 13 map to index = channel - 1, and the first label gets a Default note.
        // Example: channel 6 is index 5.
        for(i in 1..13) { channelList.add(i.toString()) }
        channelList[0] = "1 (Default)"
        val channelAdapter = ArrayAdapter(context, R.layout.layout_text_center, channelList)
        channelAdapter.setDropDownViewResource(R.layout.layout_text_center)
        val spinnerChannel = viewDeviceSettings.findViewById<Spinner>(R.id.spinner_device_settings_channel)
        spinnerChannel.prompt = "Channel"
        spinnerChannel.adapter = channelAdapter
        spinnerChannel.setSelection(0)
        spinnerChannel.onItemSelectedListener = DeviceSettingsChannelListener()

        val maxConList = mutableListOf<String>()
        // Connection limits 4 to 10 map to index = limit - 4. Example: a limit of 8 is index 4.
        for(j in 4..10) { maxConList.add(j.toString()) }
        maxConList[0] = "4 (Default)"
        val maxConAdapter = ArrayAdapter(context, R.layout.layout_text_center, maxConList)
        maxConAdapter.setDropDownViewResource(R.layout.layout_text_center)
        val spinnerMaxCon = viewDeviceSettings.findViewById<Spinner>(R.id.spinner_device_settings_max_conn)
        spinnerMaxCon.prompt = "Max Conn"
        spinnerMaxCon.adapter = maxConAdapter
        spinnerMaxCon.setSelection(0)
        spinnerMaxCon.onItemSelectedListener = DeviceSettingsMaxConnListener()

        val editTextSsid = viewDeviceSettings.findViewById<EditText>(R.id.editText_device_settings_ssid)
        val editTextPassword = viewDeviceSettings.findViewById<EditText>(R.id.editText_device_settings_password)
        // Presets come from the device only when it has sent an SSID. Out-of-range values leave
        // the spinners on their first entry.
        if(Definition.espSettingsInfo.ssid.isNotEmpty())
        {
            editTextSsid.setText(Definition.espSettingsInfo.ssid)
            editTextPassword.setText(Definition.espSettingsInfo.password)
            if(Definition.espSettingsInfo.mode in 0..1) spinnerMode.setSelection(Definition.espSettingsInfo.mode)
            if(Definition.espSettingsInfo.channel in 1..13) spinnerChannel.setSelection(Definition.espSettingsInfo.channel - 1)
            if(Definition.espSettingsInfo.maxconn in 4..10) spinnerMaxCon.setSelection(Definition.espSettingsInfo.maxconn - 4)
        }

        // Same bytes as the header in wifiViewStart; every SendToWifi command from this dialog
        // starts with it.
        val tokenString = cipherMessage.decodeToReadableMsg(byteArrayOf(0x26,0x77,0x91.toByte()
            ,0xE3.toByte(),0x2A,0x7A,0x4A,0x9A.toByte(),0x6D,0xF9.toByte(),0x0B,0x56), 0)

        val builder = AlertDialog.Builder(context)
        builder.setView(viewDeviceSettings)
                .setPositiveButton(getString(R.string.text_ok), DeviceSettingsViewSendListener(Ref.ObjectRef(), this, dialogWaiting,
                        spinnerMode, editTextSsid, tokenString, editTextPassword, spinnerChannel, spinnerMaxCon))
                .setNeutralButton(getString(R.string.text_cancel)) { dialogInterface, _ -> deviceSettingsViewStartCancel(dialogInterface) }
        dialogDeviceSettings = builder.show()
    }

    /**
     * Position 0 (station) shows SSID, password and the notice. Any higher position (access point)
     * shows channel and connection limit instead.
     */
    private fun setModeView(viewDeviceSettings: View, position: Int) {
        if (position > 0) {
            viewDeviceSettings.findViewById<View>(R.id.linearLayout_device_settings_ssid).visibility = View.GONE
            viewDeviceSettings.findViewById<View>(R.id.linearLayout_device_settings_password).visibility = View.GONE
            viewDeviceSettings.findViewById<View>(R.id.linearLayout_device_settings_channel).visibility = View.VISIBLE
            viewDeviceSettings.findViewById<View>(R.id.linearLayout_device_settings_max_conn).visibility = View.VISIBLE
            viewDeviceSettings.findViewById<View>(R.id.textView_device_settings_notice).visibility = View.GONE
        }
        else {
            viewDeviceSettings.findViewById<View>(R.id.linearLayout_device_settings_ssid).visibility = View.VISIBLE
            viewDeviceSettings.findViewById<View>(R.id.linearLayout_device_settings_password).visibility = View.VISIBLE
            viewDeviceSettings.findViewById<View>(R.id.linearLayout_device_settings_channel).visibility = View.GONE
            viewDeviceSettings.findViewById<View>(R.id.linearLayout_device_settings_max_conn).visibility = View.GONE
            viewDeviceSettings.findViewById<View>(R.id.textView_device_settings_notice).visibility = View.VISIBLE
        }
    }

    // sets the dialog's private mShowing flag so that a button click does not dismiss it
    fun isCloseDialog(dialog: DialogInterface, isClose: Boolean)
    {
        // Works only when mShowing is declared in the direct superclass of the dialog's class,
        // which for an AlertDialog is Dialog; otherwise the exception is just printed.
        // Dialog.dismiss returns early while the flag is false, so true must be set again before
        // the dialog can close.
        try
        {
            val field = dialog.javaClass.superclass!!.getDeclaredField("mShowing")
            field.isAccessible = true
            field[dialog] = isClose
        }
        catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Queues station settings and records each request in espSettingsReceiveCounter: 8 for
     * switching to station mode (103]0) and 4 for a new SSID or password (102]). Returns whether
     * anything was sent. Example: already in station mode with only the password changed gives
     * counter 4 and one message.
     */
    private fun deviceSetStation(activity: HomeActivity, tokenString: String, editTextSsid: EditText, editTextPassword: EditText): Boolean
    {
        var isMsgSet = false
        if(Definition.espSettingsInfo.mode != 0)
        {
            Definition.espSettingsReceiveCounter += 8
            activity.imageService.toServiceMsg("SendToWifi:${tokenString}103]0")
            isMsgSet = true
        }
        if(editTextSsid.text.toString() != Definition.espSettingsInfo.ssid || editTextPassword.text.toString() != Definition.espSettingsInfo.password)
        {
            Definition.espSettingsReceiveCounter += 4
            activity.imageService.toServiceMsg("SendToWifi:${tokenString}102]${editTextSsid.text}|${editTextPassword.text}")
            isMsgSet = true
        }
        return isMsgSet
    }

    /**
     * Access point variant. It adds 8 for switching mode (103]1), 16 for a new channel (104] plus
     * 1..13) and 32 for a new connection limit (105] plus 4..10). Example: switching from station
     * to AP on channel 6 with the limit unchanged gives counter 24 and two messages. The distinct
     * bits let DeviceWaitForResponseThread treat 0 as success.
     */
    private fun deviceSetAccessPoint(activity: HomeActivity, tokenString: String, spinnerChannel: Spinner, spinnerMaxCon: Spinner): Boolean
    {
        var isMsgSet = false
        if(Definition.espSettingsInfo.mode != 1)
        {
            Definition.espSettingsReceiveCounter += 8
            activity.imageService.toServiceMsg("SendToWifi:${tokenString}103]1")
            isMsgSet = true
        }
        if(spinnerChannel.selectedItemPosition != Definition.espSettingsInfo.channel - 1)
        {
            Definition.espSettingsReceiveCounter += 16
            activity.imageService.toServiceMsg("SendToWifi:${tokenString}104]${spinnerChannel.selectedItemPosition + 1}")
            isMsgSet = true
        }
        if(spinnerMaxCon.selectedItemPosition != Definition.espSettingsInfo.maxconn - 4)
        {
            Definition.espSettingsReceiveCounter += 32
            activity.imageService.toServiceMsg("SendToWifi:${tokenString}105]${spinnerMaxCon.selectedItemPosition + 4}")
            isMsgSet = true
        }
        return isMsgSet
    }

    private fun deviceWaitForResponse(activity: HomeActivity, tokenString: String, dialog: Ref.ObjectRef<Dialog>, context: Context, dialogInterface: DialogInterface)
    {
        DeviceWaitForResponseThread(activity, tokenString, dialog, context, dialogInterface).start()
    }

    // Positive button of the device settings dialog: sends the station or access point settings
    // and waits for the device response
    internal fun deviceSettingsViewStartSend(layoutWaitProgressBar: Ref.ObjectRef<View>,
                                            dialogDeviceWait: Ref.ObjectRef<Dialog>,
                                            spinnerMode: Spinner, editTextSSID: EditText, sendHead: String,
                                            editTextPSWD: EditText, spinnerChannel: Spinner,
                                            spinnerMaxConn: Spinner, dialogInterface: DialogInterface) {
        // Shows the non-cancelable waiting dialog first, then clears espSettingsReceiveCounter,
        // then sends the settings for the selected mode.
        val context: Context = this
        layoutWaitProgressBar.element = View.inflate(context, R.layout.layout_progressbar_single, null)
        val waitBuilder = AlertDialog.Builder(context)
        waitBuilder.setView(layoutWaitProgressBar.element).setTitle("Sending, please wait!")
            .setCancelable(false)
        dialogDeviceWait.element = waitBuilder.show()
        // Cleared before sending, so bits left from an earlier attempt cannot hold up the wait.
        Definition.espSettingsReceiveCounter = 0
        val isSent = if (spinnerMode.selectedItemPosition == 0) {
            if (editTextSSID.text.isNotEmpty()) {
                deviceSetStation(this, sendHead, editTextSSID, editTextPSWD)
            } else {
                AlertDialog.Builder(context).setTitle(getString(R.string.text_error))
                    .setMessage(getString(R.string.text_wifi_empty_error))
                    .setPositiveButton(getString(R.string.text_ok)) { _, _ -> }
                    .show()
                // With an empty SSID in station mode, the settings dialog is kept open for
                // correction and nothing is sent.
                isCloseDialog(dialogInterface, false)
                false
            }
        } else {
            deviceSetAccessPoint(this, sendHead, spinnerChannel, spinnerMaxConn)
        }
        if (isSent) {
            // Keeps the settings dialog open while DeviceWaitForResponseThread waits; its result
            // dialogs close it later.
            isCloseDialog(dialogInterface, false)
            deviceWaitForResponse(this, sendHead, dialogDeviceWait, context, dialogInterface)
        } else {
            // Nothing was sent, either because nothing changed or because the SSID was empty. The
            // waiting dialog closes at once, and the settings dialog closes too unless the
            // empty-SSID branch kept it open.
            dialogDeviceWait.element.dismiss()
        }
    }

    // Cancel button of the device settings dialog
    private fun deviceSettingsViewStartCancel(dialogInterface: DialogInterface) {
        // Restores mShowing so that Cancel closes the dialog even after an earlier OK set the flag
        // to false.
        isCloseDialog(dialogInterface, true)
    }

    // Shows the wrong security code warning
    private fun securityCodeWarning() {
        // Security Code Warning
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.text_error)).setMessage(getString(R.string.text_security_wrong))
            .setPositiveButton(getString(R.string.text_ok)) { _, _ ->  }
            .show()
    }

    //Security code ask function
    // viewType = 2: reset security section;
    // viewType = 3: verify input text;
    // other values: new security section;
    private fun securityCodeView(viewType: Int){
        // Type 3 asks only for the existing code, in the old field. Type 2 needs the old code plus
        // a new one typed twice, and other types need the new code twice. Types other than 3 store
        // and save a new code. Only type 3 sets securityEnterOk, which print start checks, and
        // type 2 clears it so the next print asks again. Any mismatch shows a warning, and the
        // dialog still closes.
        val layout = View.inflate(this, R.layout.layout_security, null)
        val imageViewSecurity = layout.findViewById<ImageView>(R.id.imageView_security_name)
        imageViewSecurity.setImageDrawable(resources.getDrawable(R.drawable.text_password))
        val textViewInfo = layout.findViewById<TextView>(R.id.textView_security_info)
        val textViewOld = layout.findViewById<TextView>(R.id.textView_security_old)
        val textViewNew = layout.findViewById<TextView>(R.id.textView_security_new)
        val textViewConfirm =  layout.findViewById<TextView>(R.id.textView_security_confirm)
        val editTextOld =  layout.findViewById<EditText>(R.id.editTextTextPassword_security_old)
        val editTextNew =  layout.findViewById<EditText>(R.id.editTextTextPassword_security_new)
        val editTextConfirm =  layout.findViewById<EditText>(R.id.editTextTextPassword_security_confirm)
        textViewInfo.setTypeface(Typeface.DEFAULT_BOLD)
        textViewInfo.textSize = 16f
        textViewInfo.textColor = Color.RED
        textViewOld.setTypeface(Typeface.DEFAULT_BOLD)
        textViewNew.setTypeface(Typeface.DEFAULT_BOLD)
        textViewConfirm.setTypeface(Typeface.DEFAULT_BOLD)
        when (viewType) {
            2 -> {
                textViewInfo.text = getString(R.string.text_security_info_reset)
            }
            3 -> {
                textViewNew.visibility = View.GONE
                textViewConfirm.visibility = View.GONE
                editTextNew.visibility = View.GONE
                editTextConfirm.visibility = View.GONE
                textViewInfo.text = getString(R.string.text_security_info_input)
            }
            else -> {
                textViewOld.visibility = View.GONE
                editTextOld.visibility = View.GONE
                textViewInfo.text = getString(R.string.text_security_info_new)
            }
        }
        val builder = AlertDialog.Builder(this)
            .setView(layout).setPositiveButton(getString(R.string.text_ok)){_, _ ->
                // Get security code from input
                when (viewType) {
                    2 -> {
                        if((editTextOld.text.toString() != "") &&
                            (Definition.securityCode == editTextOld.text.toString()) &&
                            (editTextNew.text.toString() != "") &&
                            (editTextNew.text.toString() == editTextConfirm.text.toString())){
                            Definition.securityCode = editTextNew.text.toString()
                            // Lock Item before going to next setting update
                            Definition.securityEnterOk = false
                            homePageSaveSettings()
                        } else {
                            securityCodeWarning()
                        }
                    }
                    3 -> {
                        if((editTextOld.text.toString() != "") &&
                            (Definition.securityCode == editTextOld.text.toString())){
                            Definition.securityEnterOk = true
                        } else {
                            securityCodeWarning()
                        }
                    }
                    else -> {
                        if((editTextNew.text.toString() != "") &&
                            (editTextNew.text.toString() == editTextConfirm.text.toString())){
                            Definition.securityCode = editTextNew.text.toString()
                            homePageSaveSettings()
                        } else {
                            securityCodeWarning()
                        }
                    }
                }
            }.setNeutralButton(getString(R.string.text_cancel), null)
        builder.show()
    }

    // Show software New Version Information Dialog screen
    private fun homeGetNewVersionOnServer(versionIn: String){
        // Parses a bar-separated reply of at least four parts: backend version, app version,
        // firmware version and a fourth value. updateType becomes 1 for an app newer than 1.4, 2
        // for firmware newer than the connected device's, and 3 for both. Example: 3|1.5|1.2|x
        // with device version 1.4 gives type 1. A version part that is not a number throws.
        val newVer = versionIn.split("|")
        if(newVer.size < 4) return
        val backendVer = newVer[0].toInt()
        val androidNewVersion = newVer[1].toFloat()
        val firmwareNewVersion = newVer[2].toFloat()
        val hardwareFwUri = newVer[3]
        var outMsg = ""
        // Check which updates are available
        var updateType = 0
        if ( androidNewVersion > "1.4".toFloat() ){
            outMsg = "CarryLaser v" + androidNewVersion + " "
            updateType = 1
        }
        if ( firmwareNewVersion > Definition.connectionInfo.version){
            if(updateType == 1) {
                outMsg += getString(R.string.image_text_update_msg_and) + " "
                updateType = 3
            }
            else updateType = 2
            outMsg += getString(R.string.image_text_update_msg_firmware) + firmwareNewVersion + " "
        }
        if(updateType > 0) {
            outMsg += ((if(updateType == 3) getString(R.string.image_text_update_msg_are_both)+ " "
            else getString(R.string.image_text_update_msg_is) + " ") +
                    getString(R.string.image_text_update_msg_available))
            // Show new version dialog
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.text_update))
                .setMessage(outMsg)
                .setPositiveButton(getString(R.string.text_upgrade)){ _, _ ->
                    // If Firmware Version is Old
                    if(updateType > 1) cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) + hardwareFwUri
                    // Open the app update page in a browser
                    if(updateType == 1||updateType == 3) {
                        val uri = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0)
                        try {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.data = Uri.parse(uri)
                            startActivity(intent)
                        } catch (e: Exception) {
                        }                    }
                }
                .setNegativeButton(getString(R.string.text_cancel)){ _, _ ->
                }
                .show()
        }
    }

    private fun homeGoAgreementActivity(){
        // Request code 7; onActivityResult has no branch for it.
        val intent = Intent(context, AgreementActivity::class.java)
        startActivityForResult(intent, 7)
    }

    private fun homeGoNewActivity(goEdit: Boolean){
        // Request code 2. NewActivity gets the input and edited file paths plus go_edit, which is
        // true when called through homeGoEditActivity.
        val intent = Intent(context, NewActivity::class.java)
        val bundle = Bundle()
        bundle.putString("path_in", filePathImageIn.toString())
        bundle.putString("path_edited", filePathImageEdited.toString())
        bundle.putBoolean("go_edit", goEdit)
        intent.putExtras(bundle)
        startActivityForResult(intent, 2)
    }

    // Editing is done in NewActivity
    private fun homeGoEditActivity(isForeword: Boolean){
        homeGoNewActivity(true)
    }

    // Go Prepare Activity
    private fun homeGoPrepareActivity(isForeword: Boolean){
        // Request code 5. PrepareActivity gets isForeword and the final image path.
        val intent = Intent(context, PrepareActivity::class.java)
        val bundle = Bundle()
        bundle.putBoolean("isForeword", isForeword)
        bundle.putString("path_final", filePathImageFinal.toString())
        intent.putExtras(bundle)
        startActivityForResult(intent, 5)
    }

    // Handles the results of the started activities
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Works in two passes: the first reads the forward extra only when the result code equals
        // the request code (2, 4 or 5), and the second acts on it. Any other result leaves
        // forwardIn at -1, so nothing happens. A matching result without extras makes
        // data?.extras!! throw.
        var extras: Bundle
        var forwardIn = -1
        when(requestCode){
            2 -> {
                if(resultCode == 2){
                    extras = data?.extras!!; forwardIn = extras.getInt("forward")
                    if(forwardIn == 0 && Definition.homeViewPage == 1)
                        homeViewPageUpdate()
                }
            }
            4 -> {
                if(resultCode == 4){
                    extras = data?.extras!!; forwardIn = extras.getInt("forward")
                }
            }
            5 -> {
                if(resultCode == 5){
                    extras = data?.extras!!; forwardIn = extras.getInt("forward")
                    homePageSaveSettings()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
        // From NewActivity, 1 resets for a new print and opens the mode page, and 0 shows home.
        // From PrepareActivity, 0 goes back to the mode page for a new image or home otherwise,
        // and 1 opens the print page.
        when(requestCode){
            2 -> {
                when(forwardIn){
                    1 -> {
                        assistProcess.assistProcessResetNewPrint()
                        homeGoModeActivity(true)
                    }
                    0 -> {
                        // Reset The home page
                        Definition.homeViewPage = 1
                        homeViewPageUpdate()
                    }
                }
            }
            5 -> {
                when(forwardIn){
                    0 -> {
                        if(Definition.printCodeType == 2)homeGoModeActivity(false)
                        else {
                            Definition.homeViewPage = 1
                            homeViewPageUpdate()
                        }
                    }
                    1 -> {
                        homeGoPrintActivity()
                    }
                }
            }
        }
    }

    // Returns to MainActivity with the view type to show, then closes this activity
    private fun homeBackToMainActivity(viewType: Int){
        // The Intent only carries HomeToMainViewType back to the caller as result data with code
        // 1; setResult does not start MainActivity.
        val intent = Intent(context, MainActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("HomeToMainViewType", viewType)
        intent.putExtras(bundle)
        setResult(1, intent)
        finish()
    }

    override fun onResume() {
        assistProcess.assistActivityOnResume()
        // When Definition.runInBackGround is 3, the service is sent ToServiceBackToActivity;
        // imageService must already be bound by then.
        if(Definition.runInBackGround == 3) imageService.toServiceMsg("ToServiceBackToActivity")
        super.onResume()
    }

    override fun onPause() {
        Log.i("HomeActivity", "##...onPause is called by Android!")
        assistProcess.assistActivityOnPause()
        super.onPause()
    }

    override fun onStop() {
        Log.i("HomeActivity", "##...onStop is called by Android!")
        super.onStop()
    }

    override fun onStart() {
        Log.i("HomeActivity", "##...onStart is called by Android!")
        super.onStart()
    }

    override fun onDestroy() {
        Log.i("HomeActivity", "##...onDestroy is called by Android!")
        // Releases the wake lock if a print state left it held, then unbinds the service.
        if(wakeLock.isHeld) wakeLock.release()
        imageServiceInit(false)
        super.onDestroy()
    }

    private fun wifiInfoSend(){

    }
}
