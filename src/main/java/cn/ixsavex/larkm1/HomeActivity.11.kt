package cn.ixsavex.larkm1

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

class HomeActivity : AppCompatActivity() {

    private lateinit var viewOta: View
    /**
     * This field is assigned only in otaViewStart. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialogOta: Dialog
    lateinit var imageService: ImageAidlInterface

    // ---------- Cipher ----------
    private val cipherMessage = CipherMessage()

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
        // Each field falls back to 0F when empty, but non-numeric text makes toFloat throw. In
        // that case isSave stays false and the remaining corners keep their old values.
        Definition.factoryQuadCorrectX[0][0] =
            if (editTextBottomLeftX.text.isNotEmpty()) editTextBottomLeftX.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectX[0][1] =
            if (editTextTopLeftX.text.isNotEmpty()) editTextTopLeftX.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectX[1][0] =
            if (editTextBottomRightX.text.isNotEmpty()) editTextBottomRightX.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectX[1][1] =
            if (editTextTopRightX.text.isNotEmpty()) editTextTopRightX.text.toString().toFloat() else 0F

        // The Y index layout differs from X. Here [0][1] is bottom-right and [1][0] is top-left,
        // while in X [0][1] is top-left and [1][0] is bottom-right.
        Definition.factoryQuadCorrectY[0][0] =
            if (editTextBottomLeftY.text.isNotEmpty()) editTextBottomLeftY.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectY[0][1] =
            if (editTextBottomRightY.text.isNotEmpty()) editTextBottomRightY.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectY[1][0] =
            if (editTextTopLeftY.text.isNotEmpty()) editTextTopLeftY.text.toString().toFloat() else 0F
        Definition.factoryQuadCorrectY[1][1] =
            if (editTextTopRightY.text.isNotEmpty()) editTextTopRightY.text.toString().toFloat() else 0F
        // This is set last, so it is true only once all eight values have parsed and been stored.
        isSave.element = true
    }

    // Dismiss handler of the factory quad correction dialog: sends the values if they were saved.
    private fun homeQuadCorrectDismiss(isSave: Ref.BooleanRef) {
        // Dismiss also fires on cancel, so the values are sent only after a completed save.
        if (isSave.element) {
            imageService.toServiceMsg("FactoryQuadCorrect")
        }
        // Only state 31 is cleared back to 0; any other state is left as is.
        if (Definition.systemState == 31) Definition.systemState = 0
    }

    // ---------- Wi-Fi UI ----------
    private fun wifiResponse(isOk: Boolean) {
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

    private fun wifiViewStart() {
        val view = View.inflate(this, R.layout.layout_wifi, null)
        var imageViewWifiName = view.findViewById<View>(R.id.imageView_wifi_name) as ImageView
        imageViewWifiName.setImageDrawable(resources.getDrawable(R.drawable.text_wifi))
        val editTextSSID = view.findViewById<View>(R.id.editText_wifi_ssid) as EditText
        val editTextPSWD = view.findViewById<View>(R.id.editText_wifi_password) as EditText

        AlertDialog.Builder(this)
            .setView(view)
            .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                if (editTextSSID.text.isNotEmpty() && editTextPSWD.text.isNotEmpty()) {
                    // The message is the decoded prefix, then "102]", then SSID and password
                    // joined by "|". Both fields must be non-empty to get here.
                    val mtcCode = cipherMessage.decodeToReadableMsg_rto03Yo(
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
        viewOta = View.inflate(this, R.layout.layout_ota, null)
        var imageViewOtaName = viewOta.findViewById<View>(R.id.imageView_ota_name) as ImageView
        imageViewOtaName.setImageDrawable(resources.getDrawable(R.drawable.text_ota))
        val textViewOtaTitle = viewOta.findViewById<View>(R.id.textView_ota_title) as TextView
        val textViewInfo = viewOta.findViewById<View>(R.id.textView_ota_info) as TextView
        val progressBar = viewOta.findViewById<View>(R.id.progressBar_ota) as ProgressBar

        textViewOtaTitle.text = "Device Upgrading, Please Wait!"
        textViewInfo.text = "..."
        progressBar.max = 100
        // The bar starts from the last recorded percentage, so reopening the dialog shows the
        // progress so far. With a max of 100, the value reads as a percent.
        progressBar.progress = Definition.otaProgressPercent

        OtaUpdateProgressBar(this, progressBar, textViewInfo, this).start()

        val builder = AlertDialog.Builder(this)
        builder.setView(viewOta)
        // The user cannot back out of the dialog during an upgrade. dialogOta holds the only
        // reference that can dismiss it.
        builder.setCancelable(false)
        dialogOta = builder.show()
    }

    // ---------- Device Settings UI ----------
    private fun deviceSettingsResponse(isOk: Boolean) {
        if (isOk) {
            AlertDialog.Builder(this).setTitle("Device Set OK!")
                .setMessage("Press OK to restart device or restart it later.")
                .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                    Thread {
                        // The action is the first four characters of To.beforeCode, passed through
                        // getHex and byteArrayToString, plus ".Action.RESTART_APP". It is sent off
                        // the UI thread.
                        this.sendBroadcast(
                            Intent(
                                To.byteArrayToString(
                                    To.getHex(
                                        To.beforeCode.substring(0, 4),
                                        0
                                    )
                                ) + ".Action.RESTART_APP"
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

}
