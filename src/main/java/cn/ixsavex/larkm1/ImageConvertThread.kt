/*
 * A worker thread that runs one image conversion from filePathIn to filePathOut, choosing the
 * binder method from the global print image mode.
 */
package cn.ixsavex.larkm1

import android.util.Log

class ImageConvertThread(private val filePathIn: String,private val filePathOut: String,private val binder: ImageAidlBinder): Thread() {

    override fun run() {
        try {
            Log.i("ImageService", ".......imageModeSelectedAndStartConvert----\nfilePathIn:$filePathIn\nfilePathOut:$filePathOut")
            // 根据打印参数中的图像模式，调用对应的转换方法
            when (Definition.printOutParams.imageMode ) {
                1 -> binder.imageConvertGray(filePathIn,filePathOut)
                2 -> binder.imageConvertBinary(filePathIn,filePathOut)
                3 -> binder.imageConvertGray(filePathIn,filePathOut)
                4 -> binder.imageConvertBinary(filePathIn,filePathOut)
                5 -> binder.imageConvertContours(filePathIn,filePathOut)
            }
        } catch ( e: Exception ) {
            // Failures are only printed. The caller gets no signal either way.
            e.printStackTrace()
        }
    }
}
