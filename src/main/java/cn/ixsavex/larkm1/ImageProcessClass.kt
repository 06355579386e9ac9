/*
 * Image routines that mostly work on a bitmap's pixels copied into an int array in row-major
 * order, so the pixel at row i and column j is at i * width + j. Each result goes into a new
 * bitmap. The gray, binary and brightness conversions end by trimming the white border through
 * imageProcessCompactBorder, so their output is usually smaller than the input. File helpers turn
 * a photo upright from its EXIF orientation, write JPEG or PNG at quality 90, and copy EXIF tags
 * between files. The class keeps no state of its own. Thresholds and clip levels come from the
 * global Definition.imageColorParams.
 */
package cn.ixsavex.larkm1

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.media.ExifInterface
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.text.DecimalFormat
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

private const val TAG = "ImageProcessClass"

class ImageProcessClass
{
    // Writes fileIn turned upright according to its EXIF orientation to fileOut as JPEG. fileOut
    // is deleted first. It returns false only on FileNotFoundException or IOException. A file that
    // cannot be decoded makes the non-null bmp assignment throw, so callers need to catch that as
    // well.
    public fun imageProcessSaveInput(fileIn:String, fileOut:String):Boolean{
        var f:File = File(fileOut)
        if (f.exists()) {
            f.delete()
        }
        var bmp: Bitmap = BitmapFactory.decodeFile(fileIn)
        var exit:ExifInterface = ExifInterface(fileIn)
        var ori: Int = exit.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // Mirrored and transposed orientations are not matched, so they pass through with no
        // rotation.
        var re = 0
        var sizeOut = Point(bmp.width, bmp.height)
        var originMove = PointF(0f, 0f)
        when(ori){
            ExifInterface.ORIENTATION_ROTATE_90->{
                re = 90
                sizeOut = Point(bmp.height, bmp.width)
                // A 90 or 270 turn swaps width and height. This shift moves the turned image onto
                // the swapped canvas. With a 4000x3000 photo, turning about (2000,1500) spans x
                // 500..3500 and y -500..3500. The shift (-500, 500) lands it exactly on 0..3000 by
                // 0..4000.
                originMove = PointF((bmp.height.toFloat() - bmp.width.toFloat()) / 2F, (bmp.width.toFloat() - bmp.height.toFloat()) / 2F)
            }
            ExifInterface.ORIENTATION_ROTATE_180->{
                re = 180
            }
            ExifInterface.ORIENTATION_ROTATE_270->{
                re = 270
                sizeOut = Point(bmp.height, bmp.width)
                originMove = PointF((bmp.height.toFloat() - bmp.width.toFloat()) / 2F, (bmp.width.toFloat() - bmp.height.toFloat()) / 2F)
            }
        }
        var bmpRe: Bitmap = Bitmap.createBitmap(sizeOut.x, sizeOut.y, Bitmap.Config.ARGB_8888)
        var paint: Paint = Paint()
        var canvas: Canvas = Canvas(bmpRe)
        var matRe = Matrix()
        // The rotation pivots on the source centre. A 180 turn keeps the size and needs no shift.
        matRe.setRotate(re.toFloat(), bmp.width / 2F, bmp.height / 2F)
        matRe.postTranslate(originMove.x, originMove.y)
        canvas.drawBitmap(bmp, matRe, paint)
        try {
            var out = FileOutputStream(fileOut)
            // The stream is flushed and closed only when compress reports success.
            if (bmpRe!!.compress(Bitmap.CompressFormat.JPEG, 90, out))
            {
                out.flush()
                out.close()
            }
            return true
        }
        catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    // Same upright conversion as imageProcessSaveInput, but the result is also written to fileMid.
    // fileMid is not deleted first, so FileOutputStream overwrites it.
    @Throws(IOException::class)
    public fun imageProcessInputRotate(fileIn:String, fileOut:String, fileMid:String):Boolean{
        var f:File = File(fileOut)
        if (f.exists()) {
            f.delete()
        }
        var bmp: Bitmap = BitmapFactory.decodeFile(fileIn)
        var exit:ExifInterface = ExifInterface(fileIn)
        var ori: Int = exit.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        var re = 0
        var sizeOut = Point(bmp.width, bmp.height)
        var originMove = PointF(0f, 0f)
        when(ori){
            ExifInterface.ORIENTATION_ROTATE_90->{
                re = 90
                sizeOut = Point(bmp.height, bmp.width)
                originMove = PointF((bmp.height.toFloat() - bmp.width.toFloat()) / 2F, (bmp.width.toFloat() - bmp.height.toFloat()) / 2F)
            }
            ExifInterface.ORIENTATION_ROTATE_180->{
                re = 180
            }
            ExifInterface.ORIENTATION_ROTATE_270->{
                re = 270
                sizeOut = Point(bmp.height, bmp.width)
                originMove = PointF((bmp.height.toFloat() - bmp.width.toFloat()) / 2F, (bmp.width.toFloat() - bmp.height.toFloat()) / 2F)
            }
        }
        var bmpRe: Bitmap = Bitmap.createBitmap(sizeOut.x, sizeOut.y, Bitmap.Config.ARGB_8888)
        var paint: Paint = Paint()
        var canvas: Canvas = Canvas(bmpRe)
        var matRe = Matrix()
        matRe.setRotate(re.toFloat(), bmp.width / 2F, bmp.height / 2F)
        matRe.postTranslate(originMove.x, originMove.y)
        canvas.drawBitmap(bmp, matRe, paint)
        try {
            var out = FileOutputStream(fileOut)
            if (bmpRe!!.compress(Bitmap.CompressFormat.JPEG, 90, out))
            {
                out.flush()
                out.close()
            }
            out = FileOutputStream(fileMid)
            if (bmpRe!!.compress(Bitmap.CompressFormat.JPEG, 90, out))
            {
                out.flush()
                out.close()
            }
            return true
        }
        catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    // Returns a copy with every pixel made fully opaque and its colour kept.
    public fun imageSetAlpha(bitmapIn:Bitmap):Bitmap{
        var w: Int = bitmapIn.width
        var h: Int = bitmapIn.height
        var bPixels:IntArray = IntArray(w*h)
        bitmapIn.getPixels(bPixels,0,w,0,0,w,h)
        for (i in 0 until h){
            for (j in 0 until w){
                // Masking to the low 24 bits keeps RGB, and OR-ing 0xFF into the top byte sets
                // alpha to 255.
                bPixels[i * w + j] = bPixels[i * w + j] and 0xFFFFFF or (0xFF shl 24)
            }
        }
        var bApha = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888)
        bApha.setPixels(bPixels, 0, w, 0, 0, w, h)
        return bApha
    }

    // Converts to gray with 0.30, 0.59 and 0.11 weights, drops the alpha, then trims the white
    // border.
    public fun imageCvToGray(bitmapIn:Bitmap):Bitmap{
        var bWidth: Int = bitmapIn.width
        var bHeight: Int = bitmapIn.height
        var bPixels:IntArray = IntArray(bWidth*bHeight)
        bitmapIn.getPixels(bPixels,0,bWidth,0,0,bWidth,bHeight)
        for (i in 0 until bHeight){
            for (j in 0 until bWidth){
                var color = bPixels[i * bWidth + j]
                var R = (color and 0xFF0000) shr 16
                var G = (color and 0x00FF00) shr 8
                var B = (color and 0x0000FF)
                // 据此获得灰度值
                var grayValue: Int = ((0.30 *R.toDouble() + 0.59 *G.toDouble() + 0.11 *B.toDouble())).toInt()
                // R=100, G=150, B=200 give 30 + 88.5 + 22 = 140.5, truncated to 140, stored as
                // 0xFF8C8C8C.
                color = 0xFF shl 24 or (grayValue shl 16) or (grayValue shl 8) or grayValue
                //进行重新赋值，使之灰度化。
                bPixels[i * bWidth + j] = color
            }
        }
        var bGray = Bitmap.createBitmap(bWidth,bHeight, Bitmap.Config.ARGB_8888)
        bGray.setPixels(bPixels, 0, bWidth, 0, 0, bWidth, bHeight)
        // 输出没有边框的图片
        bGray = imageProcessCompactBorder(bGray)
        return bGray
    }

    // Dithers to pure black and white by error diffusion. No border is trimmed, and the result is
    // an RGB_565 bitmap.
    public fun imageToBinaryByFloydSteinberg(bitmapIn:Bitmap):Bitmap{
        var bWidth: Int = bitmapIn.width
        var bHeight: Int = bitmapIn.height
        var bPixels:IntArray = IntArray(bWidth*bHeight)
        bitmapIn.getPixels(bPixels,0,bWidth,0,0,bWidth,bHeight)
        var gPixls = IntArray(bWidth * bHeight)
        // 取得图片的灰度值，同IMAGE取值，只取R值为代表灰度信息。
        for (i in 0 until bHeight){
            for (j in 0 until bWidth){
                // Only the red channel is read as the gray level, which assumes the input is
                // already gray.
                var result = (bPixels[i * bWidth + j] and 0xFF0000) shr 16
                gPixls[i * bWidth + j] = result
            }
        }
        //下面采用Floyd and Steinberg算法进行抖动
        for (i in 0 until bHeight){
            for (j in 0 until bWidth){
                var error: Int
                // Level 128 and above becomes white, and error is level - 255, zero or negative.
                // Below 128 becomes black, and the error is the level itself. A level of 200 gives
                // white with error -55.
                if (gPixls[i * bWidth + j] >= 128) {
                    //error为扩散的 误差 ,rgb.r值大于灰度128，判成白点
                    bPixels[i * bWidth + j] = -1
                    error = gPixls[i * bWidth + j] - 255
                } else {
                    //rgb.r值小于灰度128，判成黑点
                    bPixels[i * bWidth + j] = -16777216
                    error = gPixls[i * bWidth + j]
                }
                when {
                    // Interior pixels pass 3/8 of the error right, 3/8 down and 1/4 down-right.
                    // Integer division truncates toward zero, so error -55 sends -20, -20 and -13.
                    j < bWidth-1 && i < bHeight-1 -> {
                        //右边点做误差扩散
                        gPixls[i * bWidth + (j + 1)] = gPixls[i * bWidth + (j + 1)] + error * 3 / 8
                        //下边点做误差扩散
                        gPixls[(i + 1) * bWidth + j] = gPixls[(i + 1) * bWidth + j] + error * 3 / 8
                        //右下角点做误差扩散
                        gPixls[(i + 1) * bWidth + (j + 1)] = gPixls[(i + 1) * bWidth + (j + 1)] + error / 4
                    }
                    // The last column has no right neighbour, so only the downward 3/8 share is
                    // passed on.
                    j == bWidth-1 && i < bHeight-1 -> {
                        //下边点做误差扩散
                        gPixls[(i + 1) * bWidth + j] = gPixls[(i + 1) * bWidth + j] + error * 3 / 8
                    }
                    // The last row passes 1/4 to the right. The bottom-right pixel passes nothing.
                    j < bWidth-1 && i == bHeight-1 -> {
                        //右边点做误差扩散
                        gPixls[i * bWidth + (j + 1)] = gPixls[i * bWidth + (j + 1)] + error / 4
                    }
                }
            }
        }
        // -1 and -16777216 are opaque white and opaque black as ARGB ints.
        var img = Bitmap.createBitmap(bWidth,bHeight, Bitmap.Config.RGB_565)
        img.setPixels(bPixels, 0, bWidth, 0, 0, bWidth, bHeight)
        return img
    }

    // Thresholds the weighted gray level to black or white, then trims the white border.
    public fun imageCvToBinary(bitmapIn:Bitmap):Bitmap{
        var bWidth: Int = bitmapIn.width
        var bHeight: Int = bitmapIn.height
        var bPixels:IntArray = IntArray(bWidth*bHeight)
        bitmapIn.getPixels(bPixels,0,bWidth,0,0,bWidth,bHeight)
        for (i in 0 until bHeight){
            for (j in 0 until bWidth){
                val color = bPixels[i * bWidth + j]
                // 采用二值化处理，得到二值化字形
                val R = (color and 0xFF0000) shr 16
                val G = (color and 0x00FF00) shr 8
                val B = (color and 0x0000FF)
                // 据此获得灰度值
                val c: Int = ((0.30 * R + 0.59 * G + 0.11 * B).toInt())

                // The cut-off is 128 shifted by the global threshold. A threshold of 20 turns
                // every pixel with gray below 148 black, so a higher threshold darkens the result.
                if (c < 128 + Definition.imageColorParams.threshold) {
                    bPixels[i * bWidth + j] = -0x1000000
                } else {
                    bPixels[i * bWidth + j] = -0x1
                }
            }
        }
        var bBinary = Bitmap.createBitmap(bWidth,bHeight, Bitmap.Config.RGB_565)
        bBinary.setPixels(bPixels, 0, bWidth, 0, 0, bWidth, bHeight)

        // 输出没有边框的图片
        bBinary = imageProcessCompactBorder(bBinary)
        return bBinary
    }
    // Returns true when every pixel's RGB is exactly white. Alpha is ignored.
    public fun imageCheckIfBlankImage(bitmapIn:Bitmap):Boolean{
        var bWidth: Int = bitmapIn.width
        var bHeight: Int = bitmapIn.height
        var bPixels:IntArray = IntArray(bWidth*bHeight)
        bitmapIn.getPixels(bPixels,0,bWidth,0,0,bWidth,bHeight)
        var isBlank = true
        for (i in 0 until bHeight){
            for (j in 0 until bWidth){
                // Any channel below 0xFF makes the masked value smaller than 0xFFFFFF. break
                // leaves only the current row's loop, but once isBlank is false it never turns
                // true again.
                if ((bPixels[i * bWidth + j] and 0x00FFFFFF.toInt()) < 0x00FFFFFF.toInt()){
                    isBlank = false
                    break
                }
            }
        }
        return isBlank
    }
    // Expects a three-channel BGR Mat. Returns the gray image blurred with a 5x5 Gaussian kernel,
    // where sigma 0 lets OpenCV derive sigma from the kernel size.
    public fun imageCvFilter(matIn:Mat):Mat{
        var matGray = Mat()
        var matOut = Mat()
        //转换为灰度图
        Imgproc.cvtColor(matIn, matGray, Imgproc.COLOR_BGR2GRAY)
        //高斯滤波
        Imgproc.GaussianBlur(matGray, matOut, Size(5.0, 5.0), 0.0)

        return matOut
    }
    // Treats the contour as closed. Each point is pulled toward the midpoint of its two
    // neighbours, and the first and last points count as neighbours of each other. A contour with
    // fewer than three points gives an empty result.
    public fun imageSmoothContours(contoursIn:MatOfPoint):MatOfPoint2f{
        var contoursOut = MatOfPoint2f()
        var contourPoints:Array<org.opencv.core.Point> = contoursIn.toArray()
        if (contourPoints.size < 3){
            return contoursOut
        }
        var length = contourPoints.size
        for (i in 0..(contourPoints.size - 1)){
            var p = contourPoints[i].x
            var q = contourPoints[i].y
            var p1: Double
            var q1: Double
            if (i == 0)
            {    //若为第一个点
                p1 = contourPoints[length - 1].x //则取最后一个点
                q1 = contourPoints[length - 1].y
            }
            else
            {
                p1 = contourPoints[i - 1].x
                q1 = contourPoints[i - 1].y
            }
            var p2: Double
            var q2: Double
            if (i == (length - 1))
            {    //若为最后一个点
                p2 = contourPoints[0].x   //则取第一个点
                q2 = contourPoints[0].y
            }
            else
            {
                p2 = contourPoints[i + 1].x
                q2 = contourPoints[i + 1].y
            }
            // The new point is 0.666 of the neighbour midpoint plus 0.334 of the point itself.
            // Neighbours (0,0) and (6,0) around (3,3) give (3, 1.002).
            var x = 0.666 * ((p1 + p2) / 2) + (1 - 0.666) * p
            var y = 0.666 * ((q1 + q2) / 2) + (1 - 0.666) * q
            var point = org.opencv.core.Point(x, y)
            contoursOut.push_back(MatOfPoint2f(point))
        }
        return contoursOut
    }
    // Inverts every channel and returns an opaque RGB_565 bitmap.
    public fun imageColorReverse(bitmapIn:Bitmap):Bitmap{
        var bWidth: Int = bitmapIn.width
        var bHeight: Int = bitmapIn.height
        var bPixels:IntArray = IntArray(bWidth*bHeight)
        bitmapIn.getPixels(bPixels,0,bWidth,0,0,bWidth,bHeight)
        for (i in 0 until bHeight){
            for (j in 0 until bWidth){
                // With alpha 0xFF, subtracting from 0xFFFFFF leaves 0xFF - c in each of the low
                // three bytes with no borrow between them. 0xFF336699 gives low bytes 0xCC9966,
                // and the next line restores full alpha.
                bPixels[i * bWidth + j] = 0x00FFFFFF.toInt() - bPixels[i * bWidth + j]
                bPixels[i * bWidth + j] = bPixels[i * bWidth + j] and 0x00FFFFFF or (0xFF shl 24)
            }
        }
        var bBinary = Bitmap.createBitmap(bWidth,bHeight, Bitmap.Config.RGB_565)
        bBinary.setPixels(bPixels, 0, bWidth, 0, 0, bWidth, bHeight)
        return bBinary
    }
    // Trims the white border of the image at fileIn and writes the result back over the same file
    // as JPEG.
    public fun imageProcessCompact(fileIn:String){
        //进行图像优化
        var bitmap = BitmapFactory.decodeFile(fileIn)
        //确认是否有白边，压缩图像
        var bBinary = imageProcessCompactBorder(bitmap)
        //导出压缩后的内容
        try {
            // Opening the stream truncates fileIn, so the decoded bitmap must already be in memory
            // at this point.
            var out = FileOutputStream(File(fileIn))
            if (bBinary!!.compress(Bitmap.CompressFormat.JPEG, 90, out))
            {
                out.flush()
                out.close()
            }
        }
        catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        catch (e: IOException) {
            e.printStackTrace()
        }
    }
    // Crops to the bounding box of every pixel whose blue byte is below 0xFF, which means
    // non-white on gray and black-and-white images. If no pixel qualifies, all bounds stay 0 and
    // the result is the single pixel at (0,0).
    public fun imageProcessCompactBorder(bitmapIn:Bitmap):Bitmap{
        var bWidth: Int = bitmapIn.width
        var bHeight: Int = bitmapIn.height
        var bPixels:IntArray = IntArray(bWidth*bHeight)
        bitmapIn.getPixels(bPixels,0,bWidth,0,0,bWidth,bHeight)
        var bound0 = 0
        var bound1 = 0
        var bound2 = 0
        var bound3 = 0
        var flagFirst = false
        for (i in 0 until bHeight){
            for (j in 0 until bWidth){
                // Only the blue byte is tested, so a pure yellow pixel (blue 0xFF) counts as
                // white.
                var c = (bPixels[i * bWidth + j] and 0x000000FF)
                if (c < 0xFF){
                    if (!flagFirst){
                        //找到第一个点
                        flagFirst = true
                        bound0 = j
                        bound1 = j
                        bound2 = i
                        bound3 = i
                    }
                    else {
                        // bound0 <= bound1 always holds, so a column cannot both lower the left
                        // edge and raise the right edge, and else-if loses nothing. Rows are
                        // scanned top-down, so the last matching row is the bottom edge.
                        if (bound0 > j){
                            bound0 = j
                        }
                        else if (bound1 < j){
                            bound1 = j
                        }
                        bound3 = i
                    }
                }
            }
        }
        // Width and height are inclusive. Bounds 10..19 give 10 pixels.
        var bBinaryCompact = Bitmap.createBitmap(bitmapIn,bound0,bound2,bound1-bound0+1,bound3-bound2+1)
        return bBinaryCompact
    }
    // Applies value * al + be to each channel, with al as the contrast factor and be as the
    // brightness offset, then clamps and trims the white border.
    public fun imageSetBrightnessAndContrastRatio(bitmapIn: Bitmap, al:Float, be:Int):Bitmap{
        var bWidth: Int = bitmapIn.width
        var bHeight: Int = bitmapIn.height
        var bPixels:IntArray = IntArray(bWidth*bHeight)
        bitmapIn.getPixels(bPixels,0,bWidth,0,0,bWidth,bHeight)
        for (i in 0 until bHeight){
            for (j in 0 until bWidth){
                var rgb = bPixels[i * bWidth + j]
                // The product is truncated before be is added. A channel of 100 with al 1.2 and be
                // 10 gives 120 + 10 = 130.
                var r = (((rgb and 0x00FF0000) shr 16) *al).toInt() + be
                var g = (((rgb and 0x0000FF00) shr 8) *al).toInt() + be
                var b = ((rgb and 0x000000FF) *al).toInt() + be
                //防止撑爆rgb的域值
                if (r < 0){//越过下限
                    r = 0
                }
                else if (r > (0xFF - Definition.imageColorParams.clip)){//越过上限
                    r = 0xFF
                }

                if (g < 0){//越过下限
                    g = 0
                }
                else if (g > (0xFF - Definition.imageColorParams.clip)){//越过上限
                    g = 0xFF
                }

                if (b < 0){//越过下限
                    b = 0
                }
                else if (b > (0xFF - Definition.imageColorParams.clip)){//越过上限
                    b = 0xFF
                }

                bPixels[i * bWidth + j] = (0xFF shl 24) or (r shl 16) or (g shl 8) or (b)
            }
        }
        var bFinal = Bitmap.createBitmap(bWidth,bHeight, Bitmap.Config.ARGB_8888)
        bFinal.setPixels(bPixels, 0, bWidth, 0, 0, bWidth, bHeight)
        //去边框
        bFinal = imageProcessCompactBorder(bFinal)
        //图像递送
        return bFinal
    }
    private fun resetGrayDeep(gray:Int, alpha:Float, beta:Int):Int{
        var re = 1

        return re
    }

    // Writes bitmapIn as JPEG to imageFilePathOut, deleting it first, then copies the EXIF tags of
    // imageFilePathIn onto the new file.
    public fun saveBitmap(bitmapIn: Bitmap, imageFilePathIn: File, imageFilePathOut: File):Unit{
        val fileImages = imageFilePathOut
        if (fileImages!!.exists()) {
            fileImages!!.delete()
        }
        try {
            val fosImage = FileOutputStream(fileImages)
            val isSaveSuccess =
                bitmapIn!!.compress(Bitmap.CompressFormat.JPEG, 90, fosImage)
            if (isSaveSuccess) {
                fosImage.flush()
                fosImage.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // EXIF copying runs even when the write failed. Its exceptions are printed and swallowed.
        try {
            val oldFilePath = imageFilePathIn!!.path
            val newFilePath = imageFilePathOut!!.path
            saveExif(oldFilePath, newFilePath)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    // Copies every EXIF attribute that the platform ExifInterface has a TAG constant for and that
    // the old file holds.
    @Throws(Exception::class)
    public fun saveExif(oldFilePath: String, newFilePath: String) {
        val oldExif = ExifInterface(oldFilePath)
        val newExif = ExifInterface(newFilePath)

        // Reflection lists the public fields of ExifInterface. The ones named TAG... are static
        // Strings that hold the attribute names.
        val fields = ExifInterface::class.java.fields
        for (i in fields.indices) {
            val fieldName = fields[i].name
            if (!TextUtils.isEmpty(fieldName) && fieldName.startsWith("TAG")) {
                // The fields are static, so the object passed to get is ignored.
                val fieldValue = fields[i].get(ExifInterface::class.java)
                val propertyName = fieldValue.toString()
                val attribute = oldExif.getAttribute(propertyName)
                if (attribute != null) {
                    newExif.setAttribute(propertyName, attribute)
                }
            }
        }
        // Nothing reaches the new file until saveAttributes rewrites it.
        newExif.saveAttributes()
    }
    // Like saveBitmap but writes PNG and copies no EXIF. PNG is lossless, so the quality argument
    // has no effect.
    public fun savePrintBitmap(bitmapIn:Bitmap, imageFilePathOut:File){
        val fileImages = imageFilePathOut
        if (fileImages!!.exists()) {
            fileImages!!.delete()
        }
        try {
            val fosImage = FileOutputStream(fileImages)
            val isSaveSuccess =
                bitmapIn!!.compress(Bitmap.CompressFormat.PNG, 90, fosImage)
            if (isSaveSuccess) {
                fosImage.flush()
                fosImage.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    // Converts to gray through OpenCV. bitmapToMat yields an RGBA Mat, and the gray Mat is written
    // back into an RGB_565 bitmap of the same size.
    private fun imageCvToBinaryAAA(bitmapIn: Bitmap): Bitmap {
        var matIn = Mat()
        var matGray = Mat()
        Utils.bitmapToMat(bitmapIn, matIn)
        var bitmapOut = Bitmap.createBitmap(bitmapIn.width, bitmapIn.height, Bitmap.Config.RGB_565)
        //转换为灰度图
        Imgproc.cvtColor(matIn, matGray, Imgproc.COLOR_RGB2GRAY)
        Utils.matToBitmap(matGray, bitmapOut)
        return bitmapOut
    }

    public fun msgProcessUpdateSettings(msg:String){

    }
    public fun msgProcessWifiSettings(msg:String){

    }

    /**
     * 主轴灰度值取低11位，方向取0x4000位，合并为一个Short
     */
    public fun imagePackageGrayAndDirToShort(spindle:Int, dir:Int):Short{
        // Spindle 0x0ABC and dir 0x4001 give 0x2BC + 0x4000 = 0x42BC. The masks share no bits, so
        // + works as a bitwise OR.
        return ((spindle and 0x07FF) + (dir and 0x4000)).toShort()
    }

    /**
     * 将主轴值（低11位）反转后映射到灰度区间 [spindleGrayMin, spindleGrayMax]
     */
    public fun dataStreamProcessGraySpindle(spindleIn:Short, spindleGrayMax:Int, spindleGrayMin:Int):Short{
        // With max 200 and min 50, an input of 0 maps to 200 and 255 maps to 50. Only inputs
        // 0..255 land inside the range. Larger 11-bit values drive the factor negative and fall
        // below min.
        return ((255 - (spindleIn.toInt() and 0x7FF)) * (spindleGrayMax - spindleGrayMin) / 255 + spindleGrayMin).toShort()
    }

    /**
     * 工程方法区
     */

    private fun imageProcessCodeList(listImagePosItem:ArrayList<ImageToCodeItem>, codeScale:Double, anglePI:Double):Unit{

    }

    private fun codeFileReadToList(path:String):Boolean{
        return false
    }

    /*SD卡文件读取区*/

    /* Checks if external storage is available for read and write */
    private fun isExternalStorageWritable(): Boolean {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
    }

    /* Checks if external storage is available to at least read */
    private fun isExternalStorageReadable(): Boolean {
        // Also true when external storage is mounted read-only.
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(
            state
        )
    }

    /*SD卡文件写入区*/
    private fun imageSaveListFile(listImagePosItem:ArrayList<ImageToCodeItem>, listRangeItem:ArrayList<ImageToCodeItem>, pathCode:String):Boolean{
        //generate test file for the list temporary
        var file = File(pathCode)
        // Writes one "x|y|s" line per item, range items first with s fixed at 0, then image items.
        // Returns false and logs on any exception.
        try {
            if (!file.exists()) {
                file.createNewFile()
            }
            else
            {
                // Deleting and recreating the file makes RandomAccessFile start from an empty
                // file, so no old bytes remain past the new end.
                file.delete()
                file.createNewFile()
            }
            var raf = RandomAccessFile(file, "rw")
            var s = DecimalFormat("0.00")
            //写入范围坐标
            for (p in 0..(listRangeItem.size-1)){
                var pos = listRangeItem[p]
                var str = s.format(pos.x) + "|" + s.format(pos.y) + "|" + 0 + "\n"
                raf.write(str.toByteArray())
            }
            //生成图像坐标文件
            for (p in 0..(listImagePosItem.size-1)){
                var pos = listImagePosItem[p]
                var str = s.format(pos.x) + "|" + s.format(pos.y) + "|" + pos.s.toString(10) + "\n"
                raf.write(str.toByteArray())
            }
            raf.close()
            return true
        }
        catch (e:Exception){
            Log.e("TestFile", "Error on write File:" + e)
        }
        return false
    }

    // Same neighbour-weighted smoothing as imageSmoothContours, but contours with fewer than four
    // points return empty.
    private fun imageSmoothContoursByBSpline(contoursIn:MatOfPoint):MatOfPoint2f{
        var contoursOut = MatOfPoint2f()
        var contourPoints:Array<org.opencv.core.Point> = contoursIn.toArray()
        if (contourPoints.size < 4){
            return contoursOut
        }
        var length = contourPoints.size
        for (i in 0..(contourPoints.size - 1)){
            var p = contourPoints[i].x
            var q = contourPoints[i].y
            var p1: Double
            var q1: Double
            if (i == 0)
            {    //若为第一个点
                p1 = contourPoints[length - 1].x //则取最后一个点
                q1 = contourPoints[length - 1].y
            }
            else
            {
                p1 = contourPoints[i - 1].x
                q1 = contourPoints[i - 1].y
            }
            var p2: Double
            var q2: Double
            if (i == (length - 1))
            {    //若为最后一个点
                p2 = contourPoints[0].x   //则取第一个点
                q2 = contourPoints[0].y
            }
            else
            {
                p2 = contourPoints[i + 1].x
                q2 = contourPoints[i + 1].y
            }
            var x = 0.666 * ((p1 + p2) / 2) + (1 - 0.666) * p
            var y = 0.666 * ((q1 + q2) / 2) + (1 - 0.666) * q
            var point = org.opencv.core.Point(x, y)
            contoursOut.push_back(MatOfPoint2f(point))
        }
        return contoursOut
    }
    // Applies the same closed-contour smoothing to each contour and keeps the output in input
    // order.
    private fun imageGetSmoothContours(contoursIn:ArrayList<MatOfPoint>):ArrayList<MatOfPoint2f>{
        var contoursOut = ArrayList<MatOfPoint2f>()
        for (j in 0..(contoursIn.size-1)){
            var cLine = contoursIn!![j].toArray()
            // Contours with fewer than three points are skipped, so the output list can be shorter
            // than the input.
            if (cLine.size < 3){
                continue
            }
            //平滑图像绘制
            var sLength = cLine.size
            var newPoints = Array(cLine.size, {org.opencv.core.Point()})
            var contourOut = MatOfPoint2f();
            for (i in 0..(cLine.size - 1))
            {
                var p = cLine[i].x
                var q = cLine[i].y;   //取出当前点
                var p1: Double
                var q1: Double
                if (i == 0)
                {    //若为第一个点
                    p1 = cLine[sLength - 1].x //则取最后一个点
                    q1 = cLine[sLength - 1].y
                }
                else
                {
                    p1 = cLine[i - 1].x
                    q1 = cLine[i - 1].y
                } //前一个点
                var p2: Double
                var q2: Double
                if (i == (sLength - 1))
                {    //若为最后一个点
                    p2 = cLine[0].x   //则取第一个点
                    q2 = cLine[0].y
                }
                else
                {
                    p2 = cLine[i + 1].x
                    q2 = cLine[i + 1].y
                }   //后一个点
                // 0.666 of the neighbour midpoint plus 0.334 of the current point, with first and
                // last points treated as neighbours.
                var x = 0.666 * ((p1 + p2) / 2) + (1 - 0.666) * p
                var y = 0.666 * ((q1 + q2) / 2) + (1 - 0.666) * q
                newPoints[i] = org.opencv.core.Point(x, y)
                contourOut.push_back(MatOfPoint2f(org.opencv.core.Point(x, y)))
            }
            contoursOut.add(contourOut)
        }
        return contoursOut
    }
}
