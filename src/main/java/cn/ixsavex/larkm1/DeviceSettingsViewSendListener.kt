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
    private val refA: Ref.ObjectRef<View>,
    private val activity: HomeActivity,
    private val refB: Ref.ObjectRef<Dialog>,
    private val spinner: Spinner,
    private val editText: EditText,
    private val text: String,
    private val editText2: EditText,
    private val spinner2: Spinner,
    private val spinner3: Spinner
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, `in`: Int) {
        // The dialog is passed on unchanged.
        activity.deviceSettingsViewStartSend(refA, refB, spinner, editText, text, editText2, spinner2, spinner3, di)
    }
}
