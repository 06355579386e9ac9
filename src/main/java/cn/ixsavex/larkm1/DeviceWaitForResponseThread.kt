/*
 * Runs as a background thread once device settings have been sent. deviceSetStation and
 * deviceSetAccessPoint put one bit per sent setting into Definition.espSettingsReceiveCounter, and
 * this thread polls that counter every 200 ms until it reads 0 or eleven polls (about 2.2 s) have
 * passed. It then switches to the UI thread, sends the 108 command with the same header and closes
 * the waiting dialog. It shows a success dialog if the counter reached 0 and a failure dialog
 * otherwise. Closing either dialog restores the settings dialog's mShowing flag and dismisses it.
 */
package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class DeviceWaitForResponseThread (
    private val activity: HomeActivity,
    private val sendHead: String,
    private val dialogDeviceWait: Ref.ObjectRef<Dialog>,
    private val context: Context,
    private val dialogInterface: DialogInterface
        ): Thread() {
    override fun run() {
        var count = 0
        while (true) {
            count ++
            sleep(200)
            if (Definition.espSettingsReceiveCounter == 0) break
            if (count > 10) break
        }
        activity.runOnUiThread {
            activity.imageService.toServiceMsg("SendToWifi:${sendHead}108]")
            (dialogDeviceWait.element
                ?: throw UninitializedPropertyAccessException("lateinit property dialogDeviceWait has not been initialized"))
                .dismiss()
            if (Definition.espSettingsReceiveCounter == 0) {
                AlertDialog.Builder(context)
                    .setTitle("Device Set OK!")
                    .setMessage("Press OK to restart device or restart it later.")
                    .setPositiveButton(activity.getString(R.string.text_ok)) { _, _ ->
                        activity.imageService.toServiceMsg("SendToWifi:${sendHead}109]")
                        // This pause runs on the UI thread, between sending the 109 command and
                        // calling homeConnectStop.
                        sleep(200)
                        activity.homeConnectStop()
                    }
                    .setNegativeButton(activity.getString(R.string.text_cancel)) { _, _ ->

                    }
                    .setOnDismissListener {
                        // isCloseDialog(true) undoes the false that deviceSettingsViewStartSend
                        // set, so the dismiss that follows really closes the settings dialog.
                        activity.isCloseDialog(dialogInterface, true)
                        activity.dialogDeviceSettings.dismiss()
                    }
                    .show()
            }  else {
                AlertDialog.Builder(context)
                    .setTitle(activity.getString(R.string.text_error))
                    .setMessage(activity.getString(R.string.text_wifi_setting_failed))
                    .setPositiveButton(activity.getString(R.string.text_ok)) { _, _ ->
                    }
                    .setOnDismissListener() {
                        activity.isCloseDialog(dialogInterface, true)
                        activity.dialogDeviceSettings.dismiss()
                    }
                    .show()
            }
        }
    }
}
