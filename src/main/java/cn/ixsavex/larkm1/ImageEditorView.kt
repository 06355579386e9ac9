/*
 * Two coordinate spaces meet here: image pixels, where texts and the bitmap live, and view pixels,
 * where touches and the clip frame live. displayMatrix maps the first to the second, and toImage
 * and clipAndSaveImage map back through its inverse. Texts sit in the shared
 * Definition.editTextList and their bounds are derived, not stored, so layoutTexts runs before
 * every draw, hit test and save to rebuild them from pos and size. The bitmap is decoded lazily
 * from fileInPath on first use unless setImageBitmap supplies one. Touch handling keeps
 * per-gesture state in the fields below, reset on each ACTION_DOWN.
 */
package cn.ixsavex.larkm1

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.io.FileOutputStream
import java.io.IOException

private const val TAG = "ImageEditorView"

/**
 * The view EditActivity edits on. The image is fitted into the view and then moved by the user
 * transform (one finger pans, two fingers zoom within the min and max scale). The texts of
 * Definition.editTextList are drawn on the image, their pos being the text's centre in image
 * pixels; a text can be dragged, and a tap on it is reported through onTextInImageTriggeredCount.
 * clipWidth and clipHeight give a centred clip frame in view pixels, 0 meaning no clip.
 */
class ImageEditorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnSaveClipImageListener {
        fun onImageFinishedSav()
    }

    /**
     * The setters redraw at once so the shaded frame follows every size change. A value of 0 or
     * less on either side hides the frame.
     */
    var clipWidth: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    var clipHeight: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    private var bitmap: Bitmap? = null
    private var fileInPath: String = ""
    private var minScale: Float = 0.5f
    private var maxScale: Float = 2f
    private var scale: Float = 1f
    private val transMatrix: Matrix = Matrix()
    private var onSaveClipImageListener: OnSaveClipImageListener? = null
    /**
     * -1 means no tap is pending. ACTION_UP stores the tapped text's index here, and callers read
     * it and reset it through the getter and setter. Volatile, so a reader on another thread sees
     * the latest write.
     */
    @Volatile
    private var onTextInImageTriggeredCount: Int = -1

    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadePaint: Paint = Paint()
    private val framePaint: Paint = Paint()
    /**
     * The distance in view pixels a finger must travel from its down point before the press counts
     * as a drag instead of a tap.
     */
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    private var lastTouch: PointF = PointF()
    private var downTouch: PointF = PointF()
    /**
     * Index in Definition.editTextList of the text grabbed at ACTION_DOWN, or -1 when the finger
     * landed on no text, in which case a drag pans the image.
     */
    private var touchedText: Int = -1
    private var touchMoved: Boolean = false
    /**
     * The distance between the first two pointers at the previous step. 0 means there is no
     * baseline yet, and a zoom step is skipped until one exists.
     */
    private var pinchSpan: Float = 0f

    init {
        textPaint.color = Color.BLACK
        textPaint.textAlign = Paint.Align.CENTER
        shadePaint.color = Color.argb(128, 0, 0, 0)
        framePaint.color = Color.WHITE
        framePaint.style = Paint.Style.STROKE
        framePaint.strokeWidth = 3f
    }

    fun setMinScale(minScale: Float) {
        this.minScale = minScale
    }

    fun setMaxScale(maxScale: Float) {
        this.maxScale = maxScale
    }

    fun setFileInPath(path: String) {
        fileInPath = path
    }

    /**
     * The matrix values are copied in. Pinch zoom clamps against the separate scale field, not
     * against this matrix, so setScale has to describe the same zoom.
     */
    fun setTransMatrix(matrix: Matrix) {
        transMatrix.set(matrix)
        invalidate()
    }

    fun setScale(scale: Float) {
        this.scale = scale
        invalidate()
    }

    fun setImageBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        invalidate()
    }

    fun setOnSaveClipImageListener(listener: OnSaveClipImageListener) {
        onSaveClipImageListener = listener
    }

    fun getOnTextInImageTriggeredCount(): Int {
        return onTextInImageTriggeredCount
    }

    fun setOnTextInImageTriggeredCount(count: Int) {
        onTextInImageTriggeredCount = count
    }

    /**
     * A failed decode returns null and leaves bitmap null, so the decode is tried again on the
     * next call. Every caller returns early on null.
     */
    private fun image(): Bitmap? {
        if (bitmap == null && fileInPath.isNotEmpty()) bitmap = BitmapFactory.decodeFile(fileInPath)
        return bitmap
    }

    /** Image pixels to view pixels: the image fitted and centred, then the user transform. */
    private fun displayMatrix(image: Bitmap): Matrix {
        // Fit scale: with a 1080x1500 view and a 4000x3000 image, fit = min(0.27, 0.5) = 0.27. The
        // image becomes 1080x810 and is shifted down by (1500 - 810) / 2 = 345 to centre it. The
        // user transform is applied after that, in view pixels.
        val fit = minOf(width.toFloat() / image.width, height.toFloat() / image.height)
        val matrix = Matrix()
        matrix.setScale(fit, fit)
        matrix.postTranslate((width - image.width * fit) / 2, (height - image.height * fit) / 2)
        matrix.postConcat(transMatrix)
        return matrix
    }

    private fun clipRect(): RectF? {
        if (clipWidth <= 0 || clipHeight <= 0) return null
        // Centred in the view. A 1080x1500 view with a 900x600 frame gives left 90, top 450, right
        // 990, bottom 1050.
        val left = (width - clipWidth) / 2f
        val top = (height - clipHeight) / 2f
        return RectF(left, top, left + clipWidth, top + clipHeight)
    }

    /** Places new texts (pos 0,0) at the image centre and records each text's bounds. */
    private fun layoutTexts(image: Bitmap) {
        for (item in Definition.editTextList) {
            // A pos of exactly (0,0) is read as not yet placed, so a text at the origin is moved
            // to the image centre.
            if (item.pos.x == 0f && item.pos.y == 0f) item.pos = PointF(image.width / 2f, image.height / 2f)
            textPaint.textSize = item.size.toFloat()
            val half = textPaint.measureText(item.text) / 2
            // The box is as wide as the measured text and as tall as the text size. Size 40, width
            // 200 and pos (500,300) give (400,280) to (600,320).
            item.borderMin = PointF(item.pos.x - half, item.pos.y - item.size / 2f)
            item.borderMax = PointF(item.pos.x + half, item.pos.y + item.size / 2f)
        }
    }

    private fun drawTexts(canvas: Canvas) {
        for (item in Definition.editTextList) {
            textPaint.textSize = item.size.toFloat()
            // ascent is negative and descent positive, so this centres the glyphs vertically on
            // pos. Ascent -37 and descent 10 put the baseline at pos.y + 13.5.
            val baseline = item.pos.y - (textPaint.ascent() + textPaint.descent()) / 2
            canvas.drawText(item.text, item.pos.x, baseline, textPaint)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val image = image() ?: return
        layoutTexts(image)
        canvas.save()
        // Drawing under the display matrix makes texts pan and zoom with the image. The restore
        // before the shading keeps the frame in fixed view pixels.
        canvas.concat(displayMatrix(image))
        canvas.drawBitmap(image, 0f, 0f, null)
        drawTexts(canvas)
        canvas.restore()
        val clip = clipRect() ?: return
        // Four bands cover everything outside the frame without overlapping: full-width strips
        // above and below, then left and right pieces between the frame's top and bottom.
        canvas.drawRect(0f, 0f, width.toFloat(), clip.top, shadePaint)
        canvas.drawRect(0f, clip.bottom, width.toFloat(), height.toFloat(), shadePaint)
        canvas.drawRect(0f, clip.top, clip.left, clip.bottom, shadePaint)
        canvas.drawRect(clip.right, clip.top, width.toFloat(), clip.bottom, shadePaint)
        canvas.drawRect(clip, framePaint)
    }

    private fun toImage(image: Bitmap, x: Float, y: Float): PointF {
        val inverse = Matrix()
        // If the matrix cannot be inverted, inverse stays the identity and the point comes back
        // unchanged.
        displayMatrix(image).invert(inverse)
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        return PointF(point[0], point[1])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true on every path keeps the view receiving the rest of the gesture. Without
        // an image the events are consumed and ignored.
        val image = image() ?: return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Bounds are rebuilt first so the hit test uses each text's current pos.
                layoutTexts(image)
                val p = toImage(image, event.x, event.y)
                // When texts overlap, the one earliest in the list wins.
                touchedText = Definition.editTextList.indexOfFirst {
                    p.x in it.borderMin.x..it.borderMax.x && p.y in it.borderMin.y..it.borderMax.y
                }
                if (touchedText >= 0) {
                    val item = Definition.editTextList[touchedText]
                    // The grab offset from the text centre is kept so that dragging moves the text
                    // with the finger instead of snapping its centre under it.
                    item.offset = PointF(p.x - item.pos.x, p.y - item.pos.y)
                }
                downTouch = PointF(event.x, event.y)
                lastTouch = PointF(event.x, event.y)
                touchMoved = false
            }
            // A second finger turns the gesture into a pinch. It drops any text drag, and setting
            // touchMoved stops ACTION_UP from reporting a tap.
            MotionEvent.ACTION_POINTER_DOWN -> {
                pinchSpan = span(event)
                touchMoved = true
                touchedText = -1
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount > 1) {
                // two fingers zoom about their midpoint, within the min and max scale
                val newSpan = span(event)
                if (pinchSpan > 0f && newSpan > 0f) {
                    // The scale is applied step by step. With scale 1, pinchSpan 200 and newSpan
                    // 300, newScale is 1.5 and postScale applies 1.5 about the finger midpoint.
                    // Once clamped at maxScale, newScale / scale is 1 and further spreading does
                    // nothing.
                    val newScale = (scale * newSpan / pinchSpan).coerceIn(minScale, maxScale)
                    transMatrix.postScale(newScale / scale, newScale / scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2)
                    scale = newScale
                    invalidate()
                }
                pinchSpan = newSpan
            } else {
                // The slop is measured from the down point, not from the last move. Once exceeded,
                // touchMoved stays true until the next ACTION_DOWN.
                if (Math.hypot((event.x - downTouch.x).toDouble(), (event.y - downTouch.y).toDouble()) > touchSlop) touchMoved = true
                if (touchMoved) {
                    if (touchedText in Definition.editTextList.indices) {
                        val item = Definition.editTextList[touchedText]
                        val p = toImage(image, event.x, event.y)
                        // Subtracting the stored offset keeps the grab point under the finger, in
                        // image pixels, at any zoom.
                        item.pos = PointF(p.x - item.offset.x, p.y - item.offset.y)
                    } else {
                        // A pan is a delta in view pixels applied after the existing transform, so
                        // the image follows the finger one-to-one at any zoom.
                        transMatrix.postTranslate(event.x - lastTouch.x, event.y - lastTouch.y)
                    }
                    invalidate()
                }
                lastTouch = PointF(event.x, event.y)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                pinchSpan = 0f
                // The pointer that stays down becomes the reference for panning, so lifting one
                // finger of a pinch does not make the image jump.
                val rest = if (event.actionIndex == 0) 1 else 0
                lastTouch = PointF(event.getX(rest), event.getY(rest))
            }
            MotionEvent.ACTION_UP -> {
                // A tap is reported only when the finger stayed within the slop and began on a
                // text.
                if (!touchMoved && touchedText >= 0) onTextInImageTriggeredCount = touchedText
                touchedText = -1
            }
        }
        return true
    }

    /**
     * Only pointers 0 and 1 are used, whatever the pointer count.
     */
    private fun span(event: MotionEvent) = Math.hypot((event.getX(0) - event.getX(1)).toDouble(), (event.getY(0) - event.getY(1)).toDouble()).toFloat()

    /**
     * Saves what lies inside the clip frame, or the whole image without one, with the texts drawn
     * on it, as a JPEG at path, then tells the listener.
     */
    fun clipAndSaveImage(path: String) {
        val image = image() ?: return
        layoutTexts(image)
        // Without a frame the whole image is saved.
        val area = RectF(0f, 0f, image.width.toFloat(), image.height.toFloat())
        clipRect()?.let { clip ->
            val inverse = Matrix()
            displayMatrix(image).invert(inverse)
            // mapRect gives the image-pixel bounding box of the frame. intersect then narrows area
            // to the part lying on the image. With no overlap the method returns without writing a
            // file or calling the listener.
            inverse.mapRect(clip)
            if (!area.intersect(clip)) return
        }
        // The size is truncated to whole pixels and kept at least 1, because createBitmap rejects
        // a zero size. An area 800.3 wide gives 800.
        val out = Bitmap.createBitmap(maxOf(1, area.width().toInt()), maxOf(1, area.height().toInt()), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // A white fill means transparent image pixels come out white, since JPEG has no alpha.
        canvas.drawColor(Color.WHITE)
        canvas.translate(-area.left, -area.top)
        canvas.drawBitmap(image, 0f, 0f, null)
        drawTexts(canvas)
        try {
            FileOutputStream(path).use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: IOException) {
            Log.e(TAG, "saving $path failed", e)
            // On a write failure the listener is not called.
            return
        }
        onSaveClipImageListener?.onImageFinishedSav()
    }
}
