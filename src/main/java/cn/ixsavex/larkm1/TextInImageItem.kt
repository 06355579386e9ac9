/*
 * Mutable holder for text with its size and PointF position, offset and border bounds.
 */
package cn.ixsavex.larkm1

import android.graphics.PointF

class TextInImageItem(
        var text: String,
        var size: Int,
        var pos: PointF,
        var offset: PointF,
        var borderMin: PointF,
        var borderMax: PointF
)
