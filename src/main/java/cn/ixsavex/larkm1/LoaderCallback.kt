/*
 * Loader callback that only logs a successful OpenCV load. Every other status goes to
 * BaseLoaderCallback's own handling.
 */
package cn.ixsavex.larkm1

import android.util.Log

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface

class LoaderCallback(service: ImageService?) : BaseLoaderCallback(service) {
    override fun onManagerConnected(status: Int) {
        when (status) {
            LoaderCallbackInterface.SUCCESS -> Log.i("动态加载openCV4Android", "OpenCV loaded successfully")
            else -> super.onManagerConnected(status)
        }
    }
}
