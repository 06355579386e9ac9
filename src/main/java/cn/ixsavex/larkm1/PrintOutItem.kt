/*
 * Mutable holder for one print job's settings, including laser levels, speed, dpm, time and a
 * PointF size.
 */
package cn.ixsavex.larkm1

import android.graphics.PointF

class PrintOutItem(
        var name: String,
        var imageMode: Int,
        var laserMode: Boolean,
        var speed: Int,
        var laser: Int,
        var minLaser: Int,
        var dpm: Int,
        var time: Int,
        var size: PointF
)
