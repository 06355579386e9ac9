/*
 * Renders a preview of a job onto offscreen bitmaps from the corner list
 * Definition.imageToCodeRangeList and the point list Definition.imageToCodePosList, each on its
 * own background thread. paintViewPreview first fits the range into the requested size through
 * paintViewRescale, then draws a white box, corner marks, corner coordinates and the points in the
 * style chosen by printOutParams.imageMode. paintViewLivePoint copies that preview and adds a red
 * cross, reusing the scale and offsets stored by the last preview, so it should follow a finished
 * preview. Each render assigns its bitmap field before setting its volatile flag, and the getters
 * read the flag first.
 */
package cn.ixsavex.larkm1

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface

import java.text.DecimalFormat

import kotlin.math.min

private const val TAG = "PaintView"

/**
 * Renders preview bitmaps on background threads. The getters return null while their render is
 * unfinished (paintViewBitmapOk for the preview, paintViewLiveOk for the live cross), so callers
 * poll until a render finishes.
 */
class PaintView {

    /**
     * Size of the last preview render; paintHeight is the reference for flipping y so that larger
     * job y values appear higher on screen.
     */
    private var paintWidth: Int = 0
    private var paintHeight: Int = 0

    /**
     * Job-to-pixel mapping written by paintViewRescale and reused by paintViewLivePoint; until a
     * preview has rescaled, it is scale 1 with zero offsets.
     */
    private var paintScale: Double = 1.0
    private var xOffset: Double = 0.0
    private var yOffset: Double = 0.0

    /**
     * Also replaced by paintViewStartBlank, so it holds whichever of the two renders finished
     * last; before any render it is a blank 100x100 bitmap.
     */
    @JvmField
    var paintViewBitmapPreview : Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    private var paintViewBitmapLive: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)

    // 只有确认绘图完成 true 才绘制到UI上
    @JvmField @Volatile
    var paintViewBitmapOk : Boolean = false
    @Volatile
    private var paintViewLiveOk: Boolean = false

    /**
     * Fits the job into w x h at 90% of the tighter axis and centres it. Example: if
     * imageToCodeRangeList[4] is (50, 40) with w=1000 and h=800, both scales are 20 and paintScale
     * is 18; with corner x values 0 and 50, xOffset = 500 - 18*25 = 50.
     */
    private fun paintViewRescale(w: Int, h: Int) {

        paintWidth = w
        paintHeight = h
        // 按原图比例适配
        // 横向放大多少倍
        val xScale: Double = (w / Definition.imageToCodeRangeList[4].x).toDouble()
        val yScale: Double = (paintHeight / Definition.imageToCodeRangeList[4].y).toDouble()

        // 哪个较小 就以哪个为基准

        // 在两个值中较小的那个上乘0.9
        paintScale = min(xScale * 0.9, (yScale * 0.9))

        // 让整个产物放置到正中
        xOffset = (w/2).toDouble() - paintScale * (Definition.imageToCodeRangeList[0].x + Definition.imageToCodeRangeList[1].x) / 2
        yOffset = (h/2).toDouble() - paintScale * (Definition.imageToCodeRangeList[3].y + Definition.imageToCodeRangeList[0].y) / 2
    }

    /**
     * Clears the flag on the caller's thread before the worker starts, so a poll made right after
     * this call returns null rather than the previous preview.
     */
    fun paintViewPreview(w: Int, h: Int) {

        paintViewBitmapOk = false
        object : Thread() {

            override fun run() {
                // With too few corners or points, the flag is set without a new bitmap, so the
                // getter returns the previous preview unchanged.
                if(Definition.imageToCodeRangeList.size < 5 || Definition.imageToCodePosList.size < 4) {
                    paintViewBitmapOk = true
                    return
                }

                // Runs on the worker thread, so paintScale and the offsets change only once this
                // render has started.
                paintViewRescale(w, h)

                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.TRANSPARENT)

                val paint = Paint()
                Typeface.create("\u5fae\u8f6f\u96c5\u9ed1", Typeface.NORMAL)
                val typeface =  Typeface.DEFAULT
                paint.typeface = typeface
                paint.textSize = 30.0f
                paint.isAntiAlias = true;


                val path = Path()

                // 图片的四个点 的定位
                val pos0X: Double = Definition.imageToCodeRangeList[0].x * paintScale + xOffset
                // Example of the y flip: with paintHeight 800, y = 10, scale 18 and yOffset 40,
                // the pixel row is 800 - (180 + 40) = 580.
                val pos0Y: Double = paintHeight-(Definition.imageToCodeRangeList[0].y * paintScale + yOffset)

                val pos1X: Double = Definition.imageToCodeRangeList[1].x * paintScale + xOffset
                val pos1Y: Double = paintHeight-(Definition.imageToCodeRangeList[1].y * paintScale + yOffset)

                val pos2X: Double = Definition.imageToCodeRangeList[2].x * paintScale + xOffset
                val pos2Y: Double = paintHeight-(Definition.imageToCodeRangeList[2].y * paintScale + yOffset)

                val pos3X: Double = Definition.imageToCodeRangeList[3].x * paintScale + xOffset
                val pos3Y: Double = paintHeight-(Definition.imageToCodeRangeList[3].y * paintScale + yOffset)

                // 白色底色
                paint.style = Paint.Style.FILL
                paint.color = Color.WHITE

                // The box is anchored on pos0 for its left and top and pos2 for its right and
                // bottom, padded by 20 px sideways and 50 px vertically to leave room for the
                // coordinate labels.
                val rect = RectF(pos0X.toFloat()-20, pos0Y.toFloat()-50, pos2X.toFloat()+20, pos2Y.toFloat()+50)
                canvas.drawRoundRect(rect, 20.0f, 20.0f, paint)

                // 画四个角
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 4.0f
                paint.color = Color.BLACK

                // Each corner gets an L of two 100 px arms: pos0 reaches right and down, pos1 left
                // and down, pos2 left and up, and pos3 right and up.
                path.moveTo(pos0X.toFloat() + 100, pos0Y.toFloat())
                path.lineTo(pos0X.toFloat(), pos0Y.toFloat())
                path.lineTo(pos0X.toFloat(), pos0Y.toFloat() + 100)

                path.moveTo(pos1X.toFloat() - 100, pos1Y.toFloat())
                path.lineTo(pos1X.toFloat(), pos1Y.toFloat())
                path.lineTo(pos1X.toFloat(), pos1Y.toFloat() + 100)

                path.moveTo(pos2X.toFloat() - 100, pos2Y.toFloat())
                path.lineTo(pos2X.toFloat(), pos2Y.toFloat())
                path.lineTo(pos2X.toFloat(), pos2Y.toFloat() - 100)

                path.moveTo(pos3X.toFloat() + 100, pos3Y.toFloat())
                path.lineTo(pos3X.toFloat(), pos3Y.toFloat())
                path.lineTo(pos3X.toFloat(), pos3Y.toFloat() - 100)

                canvas.drawPath(path, paint)


                paint.color = Color.BLACK

                // The pattern has no integer digit, so 12.5 prints as "12.50" and 0.5 as ".50".
                val decimalFormat = DecimalFormat(".00")

                paint.style = Paint.Style.FILL
                paint.textAlign = Paint.Align.LEFT

                val str0 = "(${decimalFormat.format(Definition.imageToCodeRangeList[0].x)},${decimalFormat.format(Definition.imageToCodeRangeList[0].y)})"
                val str3 = "(${decimalFormat.format(Definition.imageToCodeRangeList[3].x)},${decimalFormat.format(Definition.imageToCodeRangeList[3].y)})"

                // Lifting the baseline by fontMetrics.bottom puts the label just above pos0; the
                // pos3 label drops by the ascent, since fontMetrics.top is negative, so it sits
                // below its corner.
                canvas.drawText(str0, pos0X.toFloat(), (pos0Y - paint.fontMetrics.bottom).toFloat(), paint)
                canvas.drawText(str3, pos3X.toFloat(), (pos3Y - paint.fontMetrics.top).toFloat(), paint)

                // Right alignment ends the pos1 and pos2 labels at their corners, so they extend
                // inward like the left-aligned ones.
                paint.textAlign = Paint.Align.RIGHT
                val str1 = "(${decimalFormat.format(Definition.imageToCodeRangeList[1].x)},${decimalFormat.format(Definition.imageToCodeRangeList[1].y)})"
                val str2 = "(${decimalFormat.format(Definition.imageToCodeRangeList[2].x)},${decimalFormat.format(Definition.imageToCodeRangeList[2].y)})"


                canvas.drawText(str1, pos1X.toFloat(), pos1Y.toFloat() - paint.fontMetrics.bottom, paint)
                canvas.drawText(str2, pos2X.toFloat(), pos2Y.toFloat() - paint.fontMetrics.top, paint)


                // 按模式绘制轨迹
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.0f
                paint.color = Color.BLACK

                val mode: Int = Definition.printOutParams.imageMode

                when (mode) {
                    1 -> {
                        // Masking with 0xFF keeps the low 8 bits, so a value stored as -1 reads as
                        // 255.
                        var oldP: Int = Definition.imageToCodePosList[0].s.toInt() and 0xFF
                        var oldX: Double = Definition.imageToCodePosList[0].x * paintScale + xOffset
                        var oldY: Double = paintHeight-(Definition.imageToCodePosList[0].y * paintScale + yOffset)

                        // 线条
                        for (i in 1 until Definition.imageToCodePosList.size) {
                            val curP: Int = Definition.imageToCodePosList[i].s.toInt() and 0xFF

                            val curX: Double = Definition.imageToCodePosList[i].x * paintScale + xOffset
                            val curY: Double = paintHeight-(Definition.imageToCodePosList[i].y * paintScale + yOffset)
                            // A point whose value is 255 draws no segment into itself but still
                            // becomes the start of the next one. Each drawn segment takes the
                            // average gray of its two ends: values 0 and 100 give a gray of 50.
                            if (curP < 255) {
                                val color: Int = (curP + oldP) / 2
                                paint.color = Color.rgb(color, color, color)
                                canvas.drawLine(
                                    oldX.toFloat(),
                                    oldY.toFloat(),
                                    curX.toFloat(),
                                    curY.toFloat(),
                                    paint
                                )
                            }
                            // These update even when nothing was drawn, so each segment always
                            // starts at the immediately preceding point.
                            oldP = curP
                            oldX = curX
                            oldY = curY
                        }
                    }
                    // 路径：s 为 0 时连线，否则移动到该点
                    2 -> {
                        val path1 = Path()
                        for (i in Definition.imageToCodePosList.indices) {

                            val curX: Double = Definition.imageToCodePosList[i].x * paintScale + xOffset
                            val curY: Double = paintHeight-(Definition.imageToCodePosList[i].y * paintScale + yOffset)
                            // s = 0 draws a line to the point; any other value, and the first
                            // point, only moves to it.
                            if (i > 0 && (Definition.imageToCodePosList[i].s.toInt() and 0xFF) == 0) {
                                path1.lineTo(curX.toFloat(), curY.toFloat())
                            } else {
                                path1.moveTo(curX.toFloat(), curY.toFloat())
                            }
                        }
                        canvas.drawPath(path1, paint)
                    }

                    // 灰度模式：逐点按灰度绘制
                    3 -> {
                        // Each point is drawn in the gray of its own value; with STROKE style,
                        // drawPoint draws a dot about strokeWidth pixels across.
                        paint.strokeWidth = 2.0f
                        for (i in Definition.imageToCodePosList.indices) {
                            val curX: Double = Definition.imageToCodePosList[i].x * paintScale + xOffset
                            val curY: Double = paintHeight-(Definition.imageToCodePosList[i].y * paintScale + yOffset)
                            val curC: Int = Definition.imageToCodePosList[i].s.toInt() and 0xFF
                            paint.color = Color.rgb(curC, curC, curC)
                            canvas.drawPoint(curX.toFloat(), curY.toFloat(), paint)
                        }
                    }
                    // 二值模式：逐点绘制
                    4 -> {
                        // Unlike mode 3, every point stays black and each value is ignored.
                        paint.strokeWidth = 2.0f
                        for (i in Definition.imageToCodePosList.indices) {

                            val curX: Double = Definition.imageToCodePosList[i].x * paintScale + xOffset
                            val curY: Double = paintHeight-(Definition.imageToCodePosList[i].y * paintScale + yOffset)
                            canvas.drawPoint(curX.toFloat(), curY.toFloat(), paint)
                        }
                    }
                    // Follows the same rule as mode 2: a value of 0 connects, and anything else
                    // starts a new stroke. Any mode not listed here leaves only the box, corners
                    // and labels.
                    5 -> {
                        val path1 = Path()
                        for (i in Definition.imageToCodePosList.indices) {

                            val curX: Double = Definition.imageToCodePosList[i].x * paintScale + xOffset
                            val curY: Double = paintHeight-(Definition.imageToCodePosList[i].y * paintScale + yOffset)
                            if (i > 0 && (Definition.imageToCodePosList[i].s.toInt() and 0xFF) == 0) {
                                path1.lineTo(curX.toFloat(), curY.toFloat())
                            } else {
                                path1.moveTo(curX.toFloat(), curY.toFloat())
                            }
                        }
                        canvas.drawPath(path1, paint)
                    }
                }

                // 更新画面的时候
                paintViewBitmapPreview = bitmap
                paintViewBitmapOk = true
            }
        }.start()
    }

    /**
     * Returns the same bitmap object on every call until another render replaces it.
     */
    fun paintVieIsPreviewOk () : Bitmap? {
        return if(paintViewBitmapOk) paintViewBitmapPreview else null
    }


    // 在预览图上显示一个表示当前位置的十字标
    fun paintViewLivePoint(livePoint: PointF) {

        paintViewLiveOk = false
        object: Thread () {
            override fun run () {
                val bitmap = Bitmap.createBitmap(paintViewBitmapPreview)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.TRANSPARENT)

                val paint = Paint()
                paint.isAntiAlias = true
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2f
                paint.color = Color.RED

                val path = Path()
                // Maps the live point with the same transform as the preview points, so the cross
                // lines up with the drawn job; the arms span 60 px, centred on the point.
                val liveX: Float = (livePoint.x * paintScale + xOffset).toFloat()
                val liveY: Float = (paintHeight-(livePoint.y * paintScale + yOffset)).toFloat()

                path.moveTo(liveX - 30f, liveY)
                path.lineTo(liveX + 30f, liveY)

                path.moveTo(liveX, liveY - 30f)
                path.lineTo(liveX, liveY + 30f)

                canvas.drawPath(path, paint)
                paintViewBitmapLive = bitmap
                paintViewLiveOk = true
            }
        }.start()
    }

    /**
     * Stays null until the first cross render finishes, then returns the newest one.
     */
    fun paintViewGetLiveBitmap () : Bitmap? {
        return if (paintViewLiveOk) paintViewBitmapLive else null
    }



    // 空白画面，仅标出宽高
    fun paintViewStartBlank(width : Int, height : Int) {
        paintViewBitmapOk = false

        object : Thread() {
            override fun run() {

                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.TRANSPARENT)

                val paint = Paint()

                val typeface =  Typeface.SANS_SERIF
                paint.typeface = typeface
                paint.textSize = 30.0f
                paint.isAntiAlias = true

                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.0f
                paint.color = Color.BLUE

                DecimalFormat(".00")

                // The baseline sits one ascent down, so the label lies inside the bitmap.
                canvas.drawText("(W:${width},H:${height})", 0f, -paint.fontMetrics.top, paint)


                // 更新画面的时候
                paintViewBitmapPreview = bitmap
                paintViewBitmapOk = true
            }
        }.start()
    }


    private fun paintViewReadFile(filePath: String) {

    }

}
