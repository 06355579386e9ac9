/*
 * Polls Definition.otaProgressPercent every 500 ms and mirrors it into the OTA dialog on the UI
 * thread until it reaches 100. It then shows a Complete dialog whose dismissal closes
 * HomeActivity.dialogOta. A value above 100 at the start skips the loop and reports completion at
 * once.
 */
package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView

class OtaUpdateProgressThread (
    private val homeActivity: HomeActivity,
    private val progressBarOta: ProgressBar,
    private val textViewInfo: TextView,
    private val context: Context
): Thread() {

    override fun run() {
        while (Definition.otaProgressPercent <= 100) {
            sleep(500)
            homeActivity.runOnUiThread {
                progressBarOta.progress = Definition.otaProgressPercent
                textViewInfo.text = "Complete: ${Definition.otaProgressPercent} %"
            }
            if (Definition.otaProgressPercent >= 100) break
        }
        homeActivity.runOnUiThread {
            AlertDialog.Builder(context)
                .setTitle(homeActivity.getString(R.string.text_info))
                .setMessage("Complete!")
                .setPositiveButton(homeActivity.getString(R.string.text_ok)) { _, _ ->
                }
                .setOnDismissListener { homeActivity.dialogOta.dismiss() }
                .show()
        }
    }

}
