/*
 * Stand-in for OpenCV's Android loader callback (org.opencv.android), written for this app; see
 * OpenCVLoader.kt beside it.
 */
package org.opencv.android

interface LoaderCallbackInterface {
    fun onManagerConnected(status: Int)

    companion object {
        const val SUCCESS = 0
        const val INIT_FAILED = 0xff
    }
}
