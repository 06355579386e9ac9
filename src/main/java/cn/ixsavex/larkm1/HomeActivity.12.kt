package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.textColor

class HomeActivity : AppCompatActivity() {
    private val cipherMessage = CipherMessage()
    lateinit var imageService: ImageAidlInterface
    private lateinit var viewDeviceSettings : View
    var dialogDeviceSettings : Dialog? = null

    //device  initial for espconnection setting window
    private fun deviceSettingsViewStart() {
        // Starts empty. The same holder is passed to the response thread, so whatever dialog that
        // thread stores in it is shared rather than copied.
        val dialogWaiting = Ref.ObjectRef<Dialog>()
        viewDeviceSettings = View.inflate(this, R.layout.layout_device_settings, null)
        viewDeviceSettings.findViewById<ImageView>(R.id.imageView_device_settings_name).setImageDrawable(resources.getDrawable(R.drawable.text_device_settings))

        val context = this
        val textViewDeviceInfo : TextView = viewDeviceSettings.findViewById(R.id.textView_device_settings_info)
        val textViewFailReason : TextView = viewDeviceSettings.findViewById(R.id.textView_device_settings_reason)
        when {
            // Bit 0x02 is tested before 0x04, so when both are set the station text is shown.
            Definition.espSettingsInfo.status and 0x02 > 0 -> {
                textViewDeviceInfo.text = "${Definition.connectionInfo.name}  ${Definition.connectionInfo.version}.${Definition.connectionInfo.build}\n${getString(R.string.text_esp_settings_sta)}\nCONNECTED: ${Definition.espSettingsInfo.ssid}\nIP: ${Definition.espSettingsInfo.ip}"
            }
            Definition.espSettingsInfo.status and 0x04 > 0 -> {
                textViewDeviceInfo.text = "${Definition.connectionInfo.name}  ${Definition.connectionInfo.version}.${Definition.connectionInfo.build}\n${getString(R.string.text_esp_settings_ap)}\nAP: ${Definition.connectionInfo.name}\nIP: ${Definition.connectionInfo.ip}"
            }
            else -> textViewDeviceInfo.text = "${Definition.connectionInfo.name}  ${Definition.connectionInfo.version}.${Definition.connectionInfo.build}\nStarting Mode Error\nCONNECTED: ${Definition.espSettingsInfo.ssid}\nIP: ${Definition.espSettingsInfo.ip}"
        }
        // Reason 1 and 2 have their own text; every other value, including 0, is shown as a
        // timeout.
        textViewFailReason.text = "Failed to connect to ${Definition.espSettingsInfo.ssid}${when(Definition.espSettingsInfo.reason)
        {
            1->"\nAP not Found"
            2->"\nWrong Password"
            else-> "\nTimeout"
        }}"
        textViewFailReason.textColor = Color.RED
        // Shown only when the station bit is clear, the access-point bit is set and the stored
        // mode is 0, meaning station mode is configured but the device came up as an access point.
        textViewFailReason.visibility = if(Definition.espSettingsInfo.status and 0x02 == 0 && Definition.espSettingsInfo.status and 0x04 > 0 && Definition.espSettingsInfo.mode == 0) View.VISIBLE else View.GONE

        val modeName = arrayOf(getString(R.string.text_esp_settings_sta), getString(R.string.text_esp_settings_ap))
        val modeAdapter = ArrayAdapter(context, R.layout.layout_text_center, modeName)
        modeAdapter.setDropDownViewResource(R.layout.layout_text_center)
        val spinnerMode = viewDeviceSettings.findViewById<Spinner>(R.id.spinner_device_settings_mode)
        spinnerMode.prompt = "Channel"
        spinnerMode.adapter = modeAdapter
        spinnerMode.setSelection(0)
        spinnerMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                setModeView(viewDeviceSettings, position)
            }
            override fun onNothingSelected(parent: AdapterView<*>) { }
        }

        val channelList = mutableListOf<String>()
        // Position i holds channel i + 1, so channel 6 sits at position 5. Position 0 is only
        // relabelled, and it still means channel 1.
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
        // Position i holds i + 4 connections, so a maxconn of 7 maps to position 3.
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
        if(Definition.espSettingsInfo.ssid.isNotEmpty())
        {
            editTextSsid.setText(Definition.espSettingsInfo.ssid)
            editTextPassword.setText(Definition.espSettingsInfo.password)
            // Stored values outside these ranges are ignored, and the spinner stays at position 0.
            if(Definition.espSettingsInfo.mode in 0..1) spinnerMode.setSelection(Definition.espSettingsInfo.mode)
            if(Definition.espSettingsInfo.channel in 1..13) spinnerChannel.setSelection(Definition.espSettingsInfo.channel - 1)
            if(Definition.espSettingsInfo.maxconn in 4..10) spinnerMaxCon.setSelection(Definition.espSettingsInfo.maxconn - 4)
        }

        // This prefix goes between "SendToWifi:" and the command number of every message sent from
        // this dialog.
        val tokenString = cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(0x26,0x77,0x91.toByte()
            ,0xE3.toByte(),0x2A,0x7A,0x4A,0x9A.toByte(),0x6D,0xF9.toByte(),0x0B,0x56), 0)

        val builder = AlertDialog.Builder(context)
        builder.setView(viewDeviceSettings)
                .setPositiveButton(getString(R.string.text_ok)) { dialogInterface, _ ->
                    // keep the dialog open until the device has answered
                    isCloseDialog(dialogInterface, false)
                    val isMsgSet = if(spinnerMode.selectedItemPosition == 0) deviceSetStation(this, tokenString, editTextSsid, editTextPassword)
                    else deviceSetAccessPoint(this, tokenString, spinnerChannel, spinnerMaxCon)
                    // When nothing differs from the stored settings, no message is sent. Closing
                    // is re-enabled so that the click dismisses the dialog.
                    if(isMsgSet) deviceWaitForResponse(this, tokenString, dialogWaiting, context, dialogInterface)
                    else isCloseDialog(dialogInterface, true)
                }
                .setNeutralButton(getString(R.string.text_cancel)) { dialogInterface, _ -> dialogInterface.dismiss() }
        // Kept in a field so the dialog can be reached after this method returns.
        dialogDeviceSettings = builder.show()
    }

    private fun setModeView(viewDeviceSettings: View, viewAppearInTransport: Int) {
        // Position 0 is station mode; any higher position is access-point mode.
        if (viewAppearInTransport > 0) {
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
        try
        {
            // mShowing is declared on the superclass of the runtime dialog class. If the lookup
            // fails, the exception is only printed and the button keeps its usual dismiss
            // behaviour.
            val field = dialog.javaClass.superclass!!.getDeclaredField("mShowing")
            field.isAccessible = true
            field[dialog] = isClose
        }
        catch (e: Exception) { e.printStackTrace() }
    }

    private fun deviceSetStation(activity: HomeActivity, tokenString: String, editTextSsid: EditText, editTextPassword: EditText): Boolean
    {
        var isMsgSet = false
        if(Definition.espSettingsInfo.mode != 0)
        {
            // Each command adds its own power-of-two weight: 4 for 102, 8 for 103, 16 for 104, 32
            // for 105. Switching mode and changing the channel together adds 8 + 16 = 24.
            Definition.espSettingsReceiveCounter += 8
            activity.imageService.toServiceMsg("SendToWifi:${tokenString}103]0")
            isMsgSet = true
        }
        // Either field differing from the stored value resends both SSID and password in one
        // message.
        if(editTextSsid.text.toString() != Definition.espSettingsInfo.ssid || editTextPassword.text.toString() != Definition.espSettingsInfo.password)
        {
            Definition.espSettingsReceiveCounter += 4
            activity.imageService.toServiceMsg("SendToWifi:${tokenString}102]${editTextSsid.text}|${editTextPassword.text}")
            isMsgSet = true
        }
        // Returns true if at least one message was sent.
        return isMsgSet
    }

    private fun deviceSetAccessPoint(activity: HomeActivity, tokenString: String, spinnerChannel: Spinner, spinnerMaxCon: Spinner): Boolean
    {
        var isMsgSet = false
        if(Definition.espSettingsInfo.mode != 1)
        {
            Definition.espSettingsReceiveCounter += 8
            activity.imageService.toServiceMsg("SendToWifi:${tokenString}103]1")
            isMsgSet = true
        }
        // A stored channel of 0 gives -1 here, which matches no position, so the channel command
        // is always sent.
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
}
