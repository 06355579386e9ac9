/*
 * A bound service that hands out an ImageAidlBinder and starts OpenCV loading on each bind. The
 * binder and the loader callback are created once per service instance.
 */
package cn.ixsavex.larkm1

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader

private const val TAG = "ImageService"

class ImageService : Service() {

    companion object
    private val imageBinder = ImageAidlBinder(this)
    private val mLoaderCallback = LoaderCallback(this)


    override fun onBind(intent: Intent): IBinder {
        Log.i(TAG, "Service onBind!")

        // initDebug tries the library packaged in the app. If it is missing, loading goes through
        // the OpenCV Manager asynchronously, and the binder is returned before that finishes.
        // Otherwise the callback gets SUCCESS at once.
        if (!OpenCVLoader.initDebug()) { // 调用了库
            Log.d("动态加载openCV4Android", "Internal OpenCV library not found. Using OpenCV Manager for initialization")
            OpenCVLoader.initAsync("3.4.9", this, mLoaderCallback)
        } else {
            Log.d("动态加载openCV4Android", "OpenCV library found inside package. Using it!")
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
        return imageBinder
    }

    // 这里是自定义的方法
    fun serviceMethod(str: String){
        Log.d(TAG, "receive msg from activity: "+ str)
    }

}
