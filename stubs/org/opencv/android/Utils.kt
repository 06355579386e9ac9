/*
 * Stand-in for OpenCV's Android bitmap bridge (org.opencv.android.Utils), written for this app.
 * It copies pixels between android.graphics.Bitmap and org.opencv.core.Mat in Kotlin, as the
 * Android native bitmap library is not there. It is compiled into target/classes, so it comes
 * before the class of the same name in the served OpenCV jar.
 */
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {

    /**
     * Fills mat with the bitmap as an RGBA image of type CV_8UC4.
     */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val bytes = ByteArray(w * h * 4)
        for (i in pixels.indices) {
            val c = pixels[i]
            bytes[4 * i] = (c shr 16).toByte()
            bytes[4 * i + 1] = (c shr 8).toByte()
            bytes[4 * i + 2] = c.toByte()
            bytes[4 * i + 3] = (c ushr 24).toByte()
        }
        mat.create(h, w, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /**
     * Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat of the bitmap's size into it.
     */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        val w = mat.cols()
        val h = mat.rows()
        require(w == bitmap.width && h == bitmap.height) { "Mat and Bitmap sizes differ" }
        val channels = mat.channels()
        require(mat.depth() == CvType.CV_8U && channels in listOf(1, 3, 4)) { "Mat type not supported" }
        val bytes = ByteArray(w * h * channels)
        mat.get(0, 0, bytes)
        val pixels = IntArray(w * h)
        for (i in pixels.indices) {
            val o = i * channels
            val r = bytes[o].toInt() and 0xFF
            val g = if (channels == 1) r else bytes[o + 1].toInt() and 0xFF
            val b = if (channels == 1) r else bytes[o + 2].toInt() and 0xFF
            val a = if (channels == 4) bytes[o + 3].toInt() and 0xFF else 0xFF
            pixels[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }
}
