/*
 * Stand-in for OpenCV's Android base loader callback (org.opencv.android), written for this app;
 * see OpenCVLoader.kt beside it.
 */
package org.opencv.android

import android.content.Context
import android.util.Log

open class BaseLoaderCallback(appContext: Context?) : LoaderCallbackInterface {

    /**
     * The default handling: a failed load is logged, as nothing can be installed here.
     */
    override fun onManagerConnected(status: Int) {
        if (status != LoaderCallbackInterface.SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded, status $status")
        }
    }
}
