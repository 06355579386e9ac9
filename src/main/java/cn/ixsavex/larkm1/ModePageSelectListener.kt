/*
 * Selection callback for the Anko mode selector opened from the mode page. which is the index in
 * imageModeNameList, so the chosen image mode is which + 1. When the edited image exists, it is
 * first checked for blankness. The whiteness panel is then shown only for modes 2 and 4, and the
 * service converts the edited file into the final file; ConvertOk later re-enables the controls
 * through modePageConvertOk. Without the edited file only the mode and the labels change.
 */
package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.RemoteException
import android.view.View
import android.widget.LinearLayout

class ModePageSelectListener(
    private val homeActivity: HomeActivity
) : (DialogInterface, Int) -> Unit {

    override fun invoke(dialog: DialogInterface, which: Int) {
        val selectedMode = homeActivity.imageModeNameList[which]
        homeActivity.buttonModeSelect!!.text = selectedMode
        homeActivity.textViewModeInfo?.text = "${homeActivity.getString(R.string.text_mode)}: $selectedMode"

        // Set before the blank check, so the new mode stays even when the image is rejected.
        Definition.printOutParams.imageMode = which + 1

        val fileToLoad = homeActivity.filePathImageEdited
        if (fileToLoad.exists()) {
            // 检查空白图片
            val bitmap = BitmapFactory.decodeFile(fileToLoad.toString())
            if (homeActivity.imageProcessClass.imageCheckIfBlankImage(bitmap)) {
                AlertDialog.Builder(homeActivity)
                    .setTitle(homeActivity.getString(R.string.text_warning))
                    .setMessage(homeActivity.getString(R.string.image_mode_blank_image))
                    .setPositiveButton(homeActivity.getString(R.string.text_ok)) { _, _ -> }
                    .show()
                homeActivity.buttonModeSelect?.text = homeActivity.getString(R.string.text_mode)
                homeActivity.textViewModeInfo?.text = "Error! Image is blank!"
                // Returns without converting; the select button stays enabled for another try.
                return
            }

            // 打开白度调节面板
            if (Definition.printOutParams.imageMode == 2 || Definition.printOutParams.imageMode == 4) {
                // Example: which 1 gives mode 2 and shows the whiteness bar; which 0 gives mode 1
                // and hides it.
                homeActivity.findViewById<LinearLayout>(R.id.linearLayout_mode_whiteness).visibility = View.VISIBLE
            } else {
                homeActivity.findViewById<LinearLayout>(R.id.linearLayout_mode_whiteness).visibility = View.GONE
            }

            // 调用服务处理
            try {
                homeActivity.buttonModeSelect!!.isEnabled = false
                homeActivity.setProgressBarValue(-1)
                homeActivity.imageService.imageServiceImageConvert(
                    homeActivity.filePathImageEdited.toString(),
                    homeActivity.filePathImageFinal.toString()
                )
            } catch (e: RemoteException) {
                e.printStackTrace()
                // No conversion runs: the mode button and the bars are released again.
                homeActivity.buttonModeSelect!!.isEnabled = true
                homeActivity.setProgressBarValue(10001)
            }
        }
    }
}
