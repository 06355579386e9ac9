package cn.ixsavex.larkm1

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are read at click time, so lists swapped in after construction are used.
 */
class DeviceSettingsViewSendListener(
    private val refA: Ref.ObjectRef<ArrayList<EditText>>,
    private val activity: HomeActivity,
    private val refB: Ref.ObjectRef<ArrayList<TrackBar>>,
    private val spinner: Spinner,
    private val editText: EditText,
    private val text: String,
    private val editText2: EditText,
    private val spinner2: Spinner,
    private val spinner3: Spinner
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, `in`: Int) {
        // The dialog and the clicked button's index are passed on unchanged.
        HomeActivity.deviceSettingsViewSend(refA, activity, refB, spinner, editText, text, editText2, spinner2, spinner3, di, `in`)
    }
}
