package cn.ixsavex.larkm1

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are read at click time, so the wait layout and dialog stored in them later are used.
 */
class DeviceSettingsViewSendListener(
    private val layoutWaitProgressBar: Ref.ObjectRef<View>,
    private val activity: HomeActivity,
    private val dialogDeviceWait: Ref.ObjectRef<Dialog>,
    private val spinnerMode: Spinner,
    private val editTextSSID: EditText,
    private val sendHead: String,
    private val editTextPSWD: EditText,
    private val spinnerChannel: Spinner,
    private val spinnerMaxConn: Spinner
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) {
        // The dialog is passed on unchanged.
        activity.deviceSettingsViewStartSend(layoutWaitProgressBar, dialogDeviceWait, spinnerMode, editTextSSID, sendHead, editTextPSWD, spinnerChannel, spinnerMaxConn, di)
    }
}
