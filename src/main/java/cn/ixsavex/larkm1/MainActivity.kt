/*
 * The start screen. onCreate binds ImageService, checks for Wi-Fi and records the local IP and
 * installation id into the shared Definition. Replies from the service come back through the
 * registered ImageCallbackListener. Only responses tagged 11 are handled, on the UI thread, by
 * wifiDataReceiveProcess, which also drives the start button's enabled state and the update
 * dialog. The start button opens HomeActivity under request 1. Its result decides whether
 * onActivityResult resets the screen as disconnected.
 */
package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import org.jetbrains.anko.textColor

private const val TAG = "MainActivity"

class MainActivity : AppCompatActivity() {
    private var textViewTitle: TextView? = null
    /**
     * Tap counter and time of the previous tap, used by the logo's five-tap factory toggle.
     */
    private var logoClickCounter = 0
    private var logoClickTime = 0L
    private var imageView: ImageView? = null
    lateinit var textViewInfo: TextView
    private var buttonStart: Button? = null
    private var buttonAgreement: Button? = null
    private var buttonAbout: Button? = null
    private val installtionId = InstallationId
    private lateinit var context: Context
    /**
     * Holds what bindService returned, that is, whether the bind request was accepted. The
     * connection may not be up yet when it is true.
     */
    private var flagImageServiceBindOn = false
    private var beaconDeviceOn = false
    /**
     * Set only in onServiceConnected. Using it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var imageService: ImageAidlInterface

    private val cipherMessage = CipherMessage()

    private val imageConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            imageService = ImageAidlInterface.Stub.asInterface(iBinder)
            try {
                // Callbacks can arrive on a thread other than the UI thread, so the UI work is
                // posted with runOnUiThread.
                imageService.registerListener(object : ImageCallbackListener.Stub() {
                    override fun onActivityProgressSet(value: Int) {
                    }

                    override fun onActivityRespond(data: String, activity: Int) {
                        // Only tag 11 is handled here. ServiceMsgThread answers
                        // "UpdateCheckFromMain" with tag 11 and "UpdateCheckFromHome" with tag 12.
                        if (activity == 11) {
                            runOnUiThread {
                                textViewInfo.text = data
                                wifiDataReceiveProcess(data)
                            }
                        }
                    }

                    override fun onMachineStateUpdate(
                        state: String,
                        x: Float,
                        y: Float,
                        laserT: String
                    ) {
                    }
                })
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {}
    }

    private fun steepStatusBar() {
        if (Build.MODEL != null && Build.MODEL.contains("HUAWEI")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // On API 21 and up, content is laid out under a transparent status bar. API 19 and 20 use
        // translucent window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val decorView = window.decorView
                val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                decorView.systemUiVisibility = option
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            } else {
                val winParams = window.attributes
                val bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                winParams.flags = bits
                winParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                window.attributes = winParams
            }
        }
    }

    private fun mainGetDarkMode(): Boolean {
        // True only when the whole uiMode equals 0x21. No mask is applied, so any other bits set
        // in uiMode give false.
        return this.applicationContext.resources.configuration.uiMode == 0x21
    }

    /**
     * Assigning systemUiVisibility replaces every flag, including the layout-stable flag onCreate
     * sets just before this call. true gives the plain flag set, false the light status bar flag.
     */
    private fun mainSetStatusBarTextImgColor(isBlack: Boolean) {
        if (isBlack) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The window and status bar setup runs before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            this.window.decorView.systemUiVisibility = option

            window.statusBarColor = Color.TRANSPARENT
            /* Set status bar text and image color */
            mainSetStatusBarTextImgColor(mainGetDarkMode())
        }

        super.onCreate(savedInstanceState)
        // Hide the action bar.
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        context = this.applicationContext
        mainUiInit()
        // Besides returning a result, networkStartCheck stores the local IPv4 address, or shows a
        // warning dialog when not on Wi-Fi.
        networkStartCheck()
        mainImageServiceInit(true)

        Definition.localDeviceInfo.uuid = installtionId.id(this.applicationContext).toString()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is logged and not passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("MainActivity", "key back is pressed!!!!")

            return false
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun mainUiInit() {

        textViewTitle = findViewById(R.id.textView_main_title)
        textViewTitle?.setTypeface(null, Typeface.ITALIC)
        if (mainGetDarkMode()) {
            textViewTitle?.textColor = Color.WHITE
        } else {
            textViewTitle?.textColor = Color.BLACK
        }
        textViewTitle?.textSize = 20f
        textViewTitle?.gravity = Gravity.CENTER
        textViewTitle?.text = "CarryLaser"
        textViewTitle?.visibility = View.GONE

        imageView = findViewById(R.id.imageView_main_image)
        imageView?.setImageDrawable(this.resources.getDrawable(R.drawable.icon_carrylaser_circle))
        textViewInfo = findViewById(R.id.textView_info)
        textViewInfo.text = ""
        textViewInfo.visibility = View.GONE

        buttonStart = findViewById(R.id.button_main_start)
        buttonStart?.text = getString(R.string.text_start)

        buttonAbout = findViewById(R.id.button_main_about)
        buttonAbout?.text = getString(R.string.text_about)
        buttonAgreement = findViewById(R.id.button_main_agreement)
        buttonAgreement?.text = getString(R.string.text_service_agreement)

        buttonStart?.setOnClickListener {
            mainConnectStart()
        }

        buttonAbout?.setOnClickListener {

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.text_about))
                .setMessage("CarryLaser " + "1.4" + "" + " 240220" + "\nPowered by Example Labs" + "\nhttp://www.maker.example")
                .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                }
                .show()
        }
        buttonAgreement?.setOnClickListener {

            mainGoAgreementActivity()
        }

        // Factory mode starts off every time this activity is created.
        Definition.factorySettingsMode = false
        // Five quick taps on the logo toggle the factory settings mode
        imageView?.setOnClickListener {
            Log.i("MainActivity", "..click on image view..." + System.currentTimeMillis().toString() + ", " + logoClickCounter)
            // The first tap starts a run, and each later tap counts only if it comes within 300 ms
            // of the previous one. Taps at 0, 200, 400, 600 and 800 ms reach 5 and flip the mode.
            // A slower tap resets the counter to 0 and does not itself start a new run.
            if (logoClickCounter == 0) {
                logoClickTime = System.currentTimeMillis()
                logoClickCounter++
            } else {
                if (System.currentTimeMillis() - logoClickTime < 300) {
                    logoClickCounter++
                    logoClickTime = System.currentTimeMillis()

                    if (logoClickCounter >= 5) {
                        Log.i("MainActivity", "..click on image view counter is 5..." + System.currentTimeMillis().toString() + ", " + logoClickCounter)
                        logoClickCounter = 0
                        Definition.factorySettingsMode = !Definition.factorySettingsMode
                        AlertDialog.Builder(this)
                            .setTitle("Info")
                            .setMessage(
                                "Factory Mode is " + if (Definition.factorySettingsMode) "Activated!"
                                else "not Activated!")
                            .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                            }
                            .show()
                    }
                } else {
                    logoClickCounter = 0
                }
            }
        }
    }

    private fun mainConnectStart() {
        // Both a bind and Wi-Fi are required. The button stays disabled until
        // wifiDataReceiveProcess gets ConnectOk or DisconnectOk. If bound but not on Wi-Fi, only
        // networkStartCheck's own warning is shown.
        if (flagImageServiceBindOn && networkStartCheck()) {
            buttonStart!!.isEnabled = false

            goHomeActivity()
        } else if (!flagImageServiceBindOn) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.text_warning))
                .setMessage("Service Start Failed!")
                .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                }
                .show()
        }
    }

    private fun mainConnectStop() {
        // Needs imageService to be connected, or the lateinit access throws.
        imageService.toServiceMsg("ConnectStop")

        goHomeActivity()
    }

    private fun mainImageServiceInit(isStart: Boolean) {
        if (isStart) {
            //bind imageService_automaton
            val intent = Intent(this, ImageService::class.java)
            // BIND_AUTO_CREATE creates the service if it is not running.
            flagImageServiceBindOn = this.bindService(
                intent,
                imageConnection,
                Context.BIND_AUTO_CREATE
            )
        } else {
            // Unbinds only after a bind that was accepted, and clears the flag so a second call
            // does nothing.
            if (flagImageServiceBindOn) {
                this.unbindService(imageConnection)
                flagImageServiceBindOn = false
            }
        }
    }

    internal fun wifiDataReceiveProcess(msg: String) {
        // ConnectOk and DisconnectOk only record the device state and re-enable the start button.
        // The update check is looked for only in other messages.
        if (msg == "ConnectOk") {
            beaconDeviceOn = true
            buttonStart!!.isEnabled = true
        } else if (msg == "DisconnectOk") {
            beaconDeviceOn = false
            buttonStart!!.isEnabled = true
        } else {
            if (msg.contains("NewAppVersion")) {
                // The version is the text after the first ':'. "NewAppVersion:1.5" gives "1.5".
                // With no ':', indexOf gives -1, ix becomes 0 and the whole message goes to
                // toFloat, which throws NumberFormatException on text that is not a number.
                val ix = msg.indexOf(":") + 1
                val newApkVer = msg.substring(ix)
                val newVer = newApkVer.toFloat()
                val curVer = "1.4".toFloat()
                // Versions are compared as decimals, so "1.10" reads as 1.1 and counts as older
                // than the current "1.4".
                if (newVer > curVer) {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_update))
                        .setMessage("CarryLaser v" + newApkVer + " " + getString(R.string.text_update_new_app))
                        .setPositiveButton(getString(R.string.text_upgrade)) { _, _ ->

                            val webUrl = cipherMessage.decodeToReadableMsg(
                                byteArrayOf(
                                    0xE7.toByte(),
                                    0xFD.toByte(),
                                    0x4D.toByte(),
                                    0x26.toByte(),
                                    0x6C.toByte(),
                                    0x7E.toByte(),
                                    0xC1.toByte(),
                                    0x60.toByte(),
                                    0xA9.toByte(),
                                    0x77.toByte(),
                                    0x14.toByte(),
                                    0x5B.toByte(),
                                    0x36.toByte(),
                                    0x35.toByte(),
                                    0x12.toByte(),
                                    0x9E.toByte(),
                                    0x2C.toByte(),
                                    0x7E.toByte(),
                                    0x10.toByte(),
                                    0x22.toByte(),
                                    0x2C.toByte(),
                                    0xF5.toByte(),
                                    0x0D.toByte(),
                                    0x66.toByte(),
                                    0xF1.toByte(),
                                    0x7D.toByte(),
                                    0x0D.toByte(),
                                    0x5E.toByte(),
                                    0x2E.toByte(),
                                    0x7D.toByte(),
                                    0x46.toByte(),
                                    0xE4.toByte(),
                                    0x76.toByte(),
                                    0xBC.toByte(),
                                    0x98.toByte(),
                                    0x5C.toByte(),
                                    0x24.toByte(),
                                    0xF5.toByte(),
                                    0x91.toByte(),
                                    0x20.toByte(),
                                    0x2A.toByte(),
                                    0x7D.toByte(),
                                    0xCE.toByte(),
                                    0xA7.toByte()),
                                0
                            )
                            try {
                                val intent = Intent("android.intent.action.VIEW")
                                intent.addCategory("android.intent.category.BROWSABLE")
                                intent.data = Uri.parse(webUrl)
                                this.startActivity(intent)
                            } catch (e: Exception) {
                                // Any failure to start the view intent, such as no app to handle
                                // it, is swallowed and the dialog just closes.
                                return@setPositiveButton
                            }
                        }
                        .setNegativeButton(getString(R.string.text_cancel)) { _, _ ->
                        }
                        .show()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_update))
                        .setMessage(getString(R.string.text_update_to_date))
                        .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                        }
                        .show()
                }
            }
        }

        // Every message ends up in textViewInfo. mainUiInit hides that view.
        textViewInfo.text = msg
    }

    private fun goHomeActivity() {
        // homeViewPage is set before the launch. Request code 1 is the one onActivityResult
        // handles.
        Definition.homeViewPage = 1
        val intent = Intent(context, HomeActivity::class.java)
        startActivityForResult(intent, 1)
    }

    private fun networkStartCheck(): Boolean {
        val connectType = networkTypeCheck(this.applicationContext)
        // Matches any network type name containing "WIFI". The !! throws if no non-loopback IPv4
        // address is found.
        return if (connectType.contains("WIFI")) {
            Definition.localDeviceInfo.ip = this.networkGetLocalIPv4()!!.hostAddress
            true
        } else {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.text_warning))
                .setMessage(getString(R.string.text_warning_no_connection))
                .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                }
                .show()
            false
        }
    }

    private fun networkTypeCheck(context: Context): String {
        // 获取手机所有连接管理对象
        val manager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // 获取NetworkInfo对象
        val networkInfo = manager.activeNetworkInfo
        // An empty string when there is no active network or it is not connected, which
        // networkStartCheck treats as not Wi-Fi.
        return if (null != networkInfo && networkInfo.isConnected) networkInfo.typeName else ""
    }

    private fun networkGetLocalIPv4(): InetAddress? {
        var inetAddress: InetAddress? = null
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val networkInterface = en.nextElement()
                val enumIpAddress = networkInterface.inetAddresses
                while (enumIpAddress.hasMoreElements()) {
                    val intfAddress  = enumIpAddress.nextElement()
                    // The scan does not stop at a match, so with several IPv4 interfaces the one
                    // enumerated last is returned.
                    if (!intfAddress.isLoopbackAddress && intfAddress is Inet4Address) {
                        inetAddress = intfAddress
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
            Log.e("Wifi error", ex.toString())
        }
        return inetAddress
    }

    private fun networkGetLocalMac(): String? {
        var macAddress: String? = null
        try {
            val hardwareAddress = NetworkInterface
                .getByInetAddress(networkGetLocalIPv4())
                .hardwareAddress
            if (hardwareAddress != null) {
                val buf = StringBuffer()
                for (i in hardwareAddress.indices) {
                    if (i != 0) {
                        buf.append(':')
                    }
                    // and 0xFF turns the signed byte into 0..255. Byte -1 becomes "ff". Single
                    // digits are padded, so 0x0A becomes "0a", and the whole string is uppercased
                    // at the end, as in "0A:FF".
                    var str = Integer.toHexString(hardwareAddress[i].toInt() and 0xFF)
                    if (str.length == 1) {
                        str = "0$str"
                    }
                    buf.append(str)
                }
                macAddress = buf.toString().uppercase()
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
            Log.e("Wifi error", ex.toString())
        }
        return macAddress
    }

    private fun mainStartToPrepareDefaultGallery() {
        // Runs off the UI thread. Toasts are posted back with runOnUiThread.
        object : Thread() {
            override fun run() {
                var fileListOk = false
                val f = File(Environment.getExternalStorageDirectory().path + "/larkm1")
                // A new folder is created and then always filled. An existing folder is filled
                // only when it holds fewer than 36 files.
                if (!f.exists()) {
                    f.mkdir()
                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity.applicationContext,
                            "Gallery...mkdir",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }

                    sleep(1000)

                } else {

                    var fileCount = 0

                    try {
                        fileCount = f.listFiles()!!.size
                    } catch (e: IOException) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(
                                this@MainActivity.applicationContext,
                                "Gallery...check file IOException",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }

                    // 36 matches the number of images the copy loop below writes, pic00 to pic35.
                    if (fileCount < 36) {
                        fileListOk = false
                    } else {
                        fileListOk = true
                    }

                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity.applicationContext,
                            "Gallery...fileListOk:$fileListOk",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                    if (fileListOk) return

                    sleep(1000)
                }

                for (i in 0..35) {
                    try {
                        // Names are zero-padded to two digits. i = 7 gives "pic07", and i = 12
                        // gives "pic12".
                        val newImageId = if (i < 10) {
                            resources.getIdentifier(
                                "pic0$i",
                                "drawable",
                                context.packageName
                            )
                        } else {
                            resources.getIdentifier(
                                "pic$i",
                                "drawable",
                                context.packageName
                            )
                        }
                        val file: File
                        if (i < 10) {
                            file = File(
                                Environment.getExternalStorageDirectory().path + "/larkm1/pic0"
                                        + i + ".jpg"
                            )
                        } else {
                            file = File(
                                Environment.getExternalStorageDirectory().path + "/larkm1/pic"
                                        + i + ".jpg"
                            )
                        }
                        // An existing copy is replaced.
                        if (file.exists()) file.delete()
                        val newImageBitmap = BitmapFactory.decodeResource(resources, newImageId)
                        val fileOutputStream = FileOutputStream(file)
                        if (newImageBitmap.compress(
                                Bitmap.CompressFormat.JPEG,
                                90,
                                fileOutputStream
                            )
                        ) {
                            fileOutputStream.flush()
                            fileOutputStream.close()
                        }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(
                                this@MainActivity.applicationContext,
                                "Gallery...copy files error FileNotFoundException",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                        // The first failure stops the copy. The remaining images and the media
                        // scan broadcast are skipped.
                        return
                    } catch (e: IOException) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(
                                this@MainActivity.applicationContext,
                                "Gallery...copy files error IOException",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                        return
                    }

                }

                // Both branches ask the media scanner to look at the external storage root, so the
                // copied images show up in gallery apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) //API版本在4.4以上,
                {
                    val intent =
                        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    intent.data =
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())
                    this@MainActivity.sendBroadcast(intent)
                } else  //API版本在4.4以下,发送广播更新媒体库
                {
                    val intent = Intent()
                    intent.action = Intent.ACTION_MEDIA_MOUNTED
                    intent.data =
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())
                    this@MainActivity.sendBroadcast(intent)
                }

                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity.applicationContext,
                        "Gallery...copy files successful",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }.start()
    }

    private fun mainGoAgreementActivity() {
        val intent = Intent(context, AgreementActivity::class.java)
        // Request code 7 has no branch in onActivityResult, so its return falls into the
        // disconnected reset there.
        startActivityForResult(intent, 7)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // 0 is the default, so any return other than request 1 with result 1 ends in the reset
        // below.
        var viewType = 0

        when (requestCode) {
            1 -> {
                Log.i("MainActivity", ".......................return from home activity...................")
                if (resultCode == 1) {
                    val extras = data?.extras
                    // A result of 1 must carry extras, or the !! throws.
                    val bn = extras!!.getInt("HomeToMainViewType")
                    viewType = bn
                    Log.i("MainActivity", ".......................return from home activity............getViewType: " + viewType)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)

        // Any view type other than 1, including a cancelled HomeActivity, treats the device as
        // disconnected and re-enables the start button.
        if (viewType != 1) {
            wifiDataReceiveProcess("DisconnectOk")
        }

    }
}
