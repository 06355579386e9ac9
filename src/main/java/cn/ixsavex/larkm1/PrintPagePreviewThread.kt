/*
 * Waits for PaintView to finish the preview, polling every 200 ms for at most 501 polls, about 100
 * s. On the UI thread, the first bitmap is shown, saved to the print file and recorded as the
 * current code, and the bars are stopped and the print page refreshed. On timeout nothing is
 * updated and the bars stay indeterminate.
 */
package cn.ixsavex.larkm1

class PrintPagePreviewThread(
    private val paintView: PaintView,
    private val homeActivity: HomeActivity
) : Thread() {

    override fun run() {
        var count = 0
        while (true) {
            sleep(200)
            val resultBitmap = paintView.paintVieIsPreviewOk()
            if (resultBitmap != null) {
                homeActivity.runOnUiThread {
                    homeActivity.imageViewPrintPreview?.setImageBitmap(resultBitmap)
                    homeActivity.imageProcessClass.savePrintBitmap(
                        resultBitmap,
                        homeActivity.filePathImagePrint
                    )
                    Definition.printNewCodeOk = true
                    Definition.printCodeName = homeActivity.assistProcess.assistGetFileName()
                    homeActivity.homePageSaveLastCodeName()
                    homeActivity.setProgressBarValue(10001)
                    homeActivity.printPageViewUpdate()
                }
                break
            }
            count++
            if (count > 500) break
        }
    }
}
