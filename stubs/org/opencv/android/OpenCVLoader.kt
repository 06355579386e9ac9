/*
 * Stand-in for OpenCV's Android loader (org.opencv.android), written for this app. The Android
 * package ships native libraries for Android only; here the OpenCV natives come from the served
 * org.bytedeco:opencv artifact, and the org.opencv.core / imgproc classes do the real work.
 */
package org.opencv.android

import android.content.Context
import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.opencv_java

object OpenCVLoader {

    /**
     * Loads the OpenCV natives that come with the app's class path. True when they are loaded.
     */
    @JvmStatic
    fun initDebug(): Boolean = try {
        Loader.load(opencv_java::class.java)
        true
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }

    /**
     * There is no OpenCV Manager to ask: the natives are loaded here and the callback hears the
     * outcome.
     */
    @JvmStatic
    fun initAsync(version: String, context: Context?, callback: LoaderCallbackInterface): Boolean {
        val ok = initDebug()
        callback.onManagerConnected(if (ok) LoaderCallbackInterface.SUCCESS else LoaderCallbackInterface.INIT_FAILED)
        return ok
    }
}
