package cn.ixsavex.larkm1

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.RemoteException
import android.os.Vibrator
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class HomeActivity : AppCompatActivity() {

    private val cipherMessage = CipherMessage()
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var context: Context
    private lateinit var vibrator: Vibrator
    private var vibrateOk: Boolean = false

    @SuppressLint("InvalidWakeLockTag")
    override fun onCreate(savedInstanceState:Bundle?){
        //透明状态栏
        run {
            // This runs before super.onCreate and only touches the window, so the status bar is
            // set up before any content is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val decorView: View = window.decorView
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                window.statusBarColor = Color.TRANSPARENT //透明
                // Dark mode gives light status bar icons and light mode gives dark icons, so they
                // stay readable on the transparent bar.
                setStatusBarTextImgColor(getDarkMode()) //状态栏图标/字体颜色
            }
        }

        super.onCreate(savedInstanceState)

        // Hardware acceleration must be requested on the window before setContentView attaches the
        // views.
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

        supportActionBar?.hide()
        setContentView(R.layout.activity_home)
        // The application context is kept instead of the activity, so holders of it do not keep
        // this activity alive.
        context = applicationContext

        // 使屏幕保持竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The lock only takes effect once acquired; while held, it keeps the screen on, dimmed.
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"MyWakelockTag")

        // The vibrator is looked up only when vibration is enabled in Definition.
        if(Definition.vibratorEnable){
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrateOk = vibrator.hasVibrator()
        }

        imageServiceInit(true)

        // These lateinit paths must be set before the settings, UI and auto-connect steps below
        // run. externalCacheDir is null when external storage is unavailable, and the !! then
        // throws.
        fileCameraSaveIn = File(externalCacheDir!!.path + "/PictureCamera.jpg")
        filePathImageIn = File(externalCacheDir!!.path + "/ImageIn.jpg")
        filePathImageEdited = File(externalCacheDir!!.path + "/ImageEdited.jpg")
        filePathImageFinal = File(externalCacheDir!!.path + "/ImageFinal.jpg")
        filePathImagePrint = File(externalCacheDir!!.path + "/ImagePrint.jpg")

        homePageReadSettings()
        homePageUiInit()
        homePageAutoConnectStart()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var ret = true
        when(keyCode){
            // Back is never handed to super.onKeyDown, so the default handling there is skipped;
            // other keys keep it.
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

    private fun homeVibratorBlink() {
        // vibrateOk is only set true after the vibrator was assigned, so checking both flags keeps
        // the lateinit vibrator from being read uninitialized.
        if (Definition.vibratorEnable && vibrateOk) {
            // Vibration length is 30 ms.
            vibrator.vibrate(30)
        }
    }

    private fun imageServiceInit(start: Boolean){
        if(start) {
            // The bind result is kept so unbindService is only called after a successful bind;
            // unbinding a connection that was never bound throws.
            imageServiceBindOn = bindService(Intent(this, ImageService::class.java),imageConnection,  Context.BIND_AUTO_CREATE)
        }else{
            if(imageServiceBindOn){
                unbindService(imageConnection)
                imageServiceBindOn = false
            }
        }
    }

    private fun getDarkMode(): Boolean {
        val mode: Int = applicationContext.resources.configuration.uiMode
        // uiMode packs the device type and night bits together: 33 is UI_MODE_NIGHT_YES (32) plus
        // UI_MODE_TYPE_NORMAL (1), so only a normal-type device in night mode counts as dark.
        return mode == 33
    }

    private fun setStatusBarTextImgColor(isBlack: Boolean) {
        if(isBlack){
            /*深色模式：清除View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR，状态栏图标为浅色*/
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }else{
            /*浅色模式：添加View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR，状态栏图标为深色*/
            window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    private val imageConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {

            // imageService is lateinit and only assigned here, so reading it before the service
            // connects throws.
            imageService = ImageAidlInterface.Stub.asInterface(iBinder)
            try {
                // The listener gets this activity, so callbacks from the service reach it. A
                // RemoteException means the service side died, and it is only logged.
                imageService.registerListener(ImageCallbackListenerImpl(this@HomeActivity))//注入实现回调
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
        }
    }
    private var comingDeviceList = arrayListOf<String>()

    private var imageServiceBindOn = false
    val assistProcess = AssistProcess()
    var imageProcessClass = ImageProcessClass()
    lateinit var imageService: ImageAidlInterface
    lateinit var filePathImageEdited:File
    lateinit var filePathImageFinal:File
    lateinit var filePathImagePrint:File
    private lateinit var fileCameraSaveIn:File
    private lateinit var filePathImageIn:File
    lateinit var uri: Uri
    var imageModeNameList: MutableList<String>?= null
    var dialogDeviceSettings: Dialog? = null
    private var viewDeviceSettings: View? = null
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
    var imageViewPrintPreview: ImageView? = null
    private var buttonPrintStart: Button? = null
    private var buttonPrintPause: Button? = null
    private var textViewPrintInfoMode: TextView? = null
    private var textViewPrintInfoRate: TextView? = null
    private var textViewPrintInfoLaser: TextView? = null
    private var textViewPrintInfoDpm: TextView? = null
    private var textViewPrintInfoSize: TextView? = null

    var dialogOta: Dialog? = null
    private var viewOta: View? = null

    private var dialogFactorySettings: Dialog? = null
    private var viewFactorySettings: View? = null
    private var buttonQuad: Button? = null

    private var layoutDeviceList: View? = null
    private var listViewDeviceList: ListView? = null
    private var homeConnectShowingList: Boolean = false

    private var dialogCalibration: Dialog? = null
    private var viewCalibration: View? = null

    private var dialogQuadCorrect: Dialog? = null
    private var viewQuadCorrect: View? = null
}
