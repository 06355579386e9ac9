/*
 * Selection callback for the device settings connection-limit spinner; the sending code reads the
 * spinner's selected position instead.
 */
package cn.ixsavex.larkm1

import android.view.View
import android.widget.AdapterView

class DeviceSettingsMaxConnListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("not implemented")
    }
}
