package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.textColor

class HomeActivity : AppCompatActivity() {
    internal val assistProcess = AssistProcess()
    private lateinit var filePathImageIn: File
    internal lateinit var filePathImageEdited: File
    internal lateinit var filePathImageFinal: File
    private val cipherMessage = CipherMessage()
    private lateinit var context: Context
    private lateinit var wakeLock: PowerManager.WakeLock

    internal lateinit var imageService: ImageAidlInterface

    // Positive button of the device settings dialog: sends the station or access point settings
    // and waits for the device response
    private fun deviceSettingsViewStartSend(layoutWaitProgressBar: Ref.ObjectRef<View>,
                                            dialogDeviceWait: Ref.ObjectRef<Dialog>,
                                            spinnerMode: Spinner, editTextSSID: EditText, sendHead: String,
                                            editTextPSWD: EditText, spinnerChannel: Spinner,
                                            spinnerMaxConn: Spinner, dialogInterface: DialogInterface) {
        val context: Context = this
        layoutWaitProgressBar.element = View.inflate(context, R.layout.layout_progressbar_single, null)
        val waitBuilder = AlertDialog.Builder(context)
        waitBuilder.setView(layoutWaitProgressBar.element).setTitle("Sending, please wait!")
            .setCancelable(false)
        dialogDeviceWait.element = waitBuilder.show()
        Definition.setEspSettingsReceiveCounter(0)
        val isSent = if (spinnerMode.selectedItemPosition == 0) {
            if (editTextSSID.text.isNotEmpty()) {
                deviceSetStation(this, sendHead, editTextSSID, editTextPSWD)
            } else {
                AlertDialog.Builder(context).setTitle(getString(R.string.text_error))
                    .setMessage(getString(R.string.text_wifi_empty_error))
                    .setPositiveButton(getString(R.string.text_ok)) { _, _ -> }
                    .show()
                isCloseDialog(dialogInterface, false)
                false
            }
        } else {
            deviceSetAccessPoint(this, sendHead, spinnerChannel, spinnerMaxConn)
        }
        if (isSent) {
            isCloseDialog(dialogInterface, false)
            deviceWaitForResponse(this, sendHead, dialogDeviceWait, context, dialogInterface)
        } else {
            dialogDeviceWait.element.dismiss()
        }
    }

    // Cancel button of the device settings dialog
    private fun deviceSettingsViewStartCancel(dialogInterface: DialogInterface) {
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
                            (Definition.getSecurityCode() == editTextOld.text.toString()) &&
                            (editTextNew.text.toString() != "") &&
                            (editTextNew.text.toString() == editTextConfirm.text.toString())){
                            Definition.setSecurityCode(editTextNew.text.toString())
                            // Lock Item before going to next setting update
                            Definition.setSecurityEnterOk(false)
                            homePageSaveSettings()
                        } else {
                            securityCodeWarning()
                        }
                    }
                    3 -> {
                        if((editTextOld.text.toString() != "") &&
                            (Definition.getSecurityCode() == editTextOld.text.toString())){
                            Definition.setSecurityEnterOk(true)
                        } else {
                            securityCodeWarning()
                        }
                    }
                    else -> {
                        if((editTextNew.text.toString() != "") &&
                            (editTextNew.text.toString() == editTextConfirm.text.toString())){
                            Definition.setSecurityCode(editTextNew.text.toString())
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
        if ( firmwareNewVersion > Definition.getConnectionInfo().version){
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
        val intent = Intent(context, AgreementActivity::class.java)
        startActivityForResult(intent, 7)
    }

    private fun homeGoNewActivity(goEdit: Boolean){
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
        val intent = Intent(context, PrepareActivity::class.java)
        val bundle = Bundle()
        bundle.putBoolean("isForeword", isForeword)
        bundle.putString("path_final", filePathImageFinal.toString())
        intent.putExtras(bundle)
        startActivityForResult(intent, 5)
    }

    // Handles the results of the started activities
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var extras: Bundle
        var forwardIn = -1
        when(requestCode){
            2 -> {
                if(resultCode == 2){
                    extras = data?.extras!!; forwardIn = extras.getInt("forward")
                    if(forwardIn == 0 && Definition.getHomeViewPage() == 1)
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
        when(requestCode){
            2 -> {
                when(forwardIn){
                    1 -> {
                        assistProcess.assistProcessResetNewPrint()
                        homeGoModeActivity(true)
                    }
                    0 -> {
                        // Reset The home page
                        Definition.setHomeViewPage(1)
                        homeViewPageUpdate()
                    }
                }
            }
            5 -> {
                when(forwardIn){
                    0 -> {
                        if(Definition.getPrintCodeType() == 2)homeGoModeActivity(false)
                        else {
                            Definition.setHomeViewPage(1)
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
        val intent = Intent(context, MainActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("HomeToMainViewType", viewType)
        intent.putExtras(bundle)
        setResult(1, intent)
        finish()
    }

    override fun onResume() {
        assistProcess.assistActivityOnResume()
        if(Definition.getRunInBackGround() == 3) imageService.toServiceMsg("ToServiceBackToActivity")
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
        if(wakeLock.isHeld) wakeLock.release()
        imageServiceInit(false)
        super.onDestroy()
    }

    private fun wifiInfoSend(){

    }
}
