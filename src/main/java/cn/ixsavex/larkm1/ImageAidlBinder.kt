/*
 * Turns images into device point lists and uploads and runs them on one device over UDP. Worker
 * threads fill Definition.imageToCodePosList by OpenCV contour tracing or a row-by-row raster
 * scan, then imageFinalCodeListProcess rescales the points, flips y and stores the bounding box in
 * Definition.imageToCodeRangeList. A receive thread routes datagrams through innerUdpReceived,
 * whose handlers set the fields (dataInWaitForRespondOk, acknowledged packet numbers) that sender
 * threads poll for replies, flow control and resends. registerListener must come first, since
 * every reply uses imageListener!!, and mode 5 coding needs imageConvertContours to have filled
 * imageContoursList.
 */
package cn.ixsavex.larkm1

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.os.RemoteException
import android.util.Log

import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Calendar

import org.opencv.android.Utils

/**
 * As an AIDL Stub its overrides run on binder threads; the ones that process images or wait for
 * device replies start their own Thread, so the caller returns at once and results arrive later
 * through imageListener.
 */
class ImageAidlBinder(private val imageService: ImageService) : ImageAidlInterface.Stub() {

    private val imageProcessClass = ImageProcessClass()

    private val assistProcess = AssistProcess()

    private var codeStreamListSize = 0
    private var dataInCmdErrorCount = 0
    private var dataInCmdOkCount = 0
    /**
     * Highest packet number the device has acknowledged, set from the sixth UBuf value minus one
     * in msgProcessUpdateStatus; dataStreamWaitToSend lets at most five packets run ahead of it,
     * and waitForUploadEnd waits until it equals dataOutPackageSendCount.
     */
    private var dataInPackageOkCount = 0
    private var dataInUploadCharOkCount = 0
    private var dataInWaitForIdleOk = false
    /**
     * Reply handshake between threads: a sender clears it in waitForCommandRespond or
     * waitForUploadEnd and then polls it, while reply handlers on the receive thread set it to
     * true. Because the wait clears it first, callers send their command and then start the wait.
     */
    private var dataInWaitForRespondOk = false
    /**
     * Packets sent since the last resetCommunicationBuffer; the next packet is tagged "<count+1>",
     * so the first packet of an upload is "<1>".
     */
    private var dataOutPackageSendCount = 0
    /**
     * Payload characters (the text after each packet tag) sent while systemState is 3; divided by
     * dataUploadTotalCount and scaled to 0..10000 for the upload progress bar.
     */
    private var dataOutUploadCharSendCount = 0
    private var dataOutUploadLoopComplete = false
    /**
     * Write index into the five-slot ring dataResendRecorder; dataStreamResendPackage wraps it
     * back to 0.
     */
    private var dataResendCounter = 0
    /**
     * Highest progress value shown during the current stream; a new value is only reported when it
     * exceeds this one, so the bar does not move back until resetCommunicationBuffer sets it to 0.
     */
    private var dataStreamProgressBarValue = 0
    private var dataUploadTotalCount = 0
    private var innerUdpBroadcastOn = false
    /**
     * Keeps the receive loops running; since DatagramSocket.receive blocks, setting it to false
     * ends a loop only after the next datagram arrives. The broadcast thread and
     * innerUdpOnlineRequestStart also read it to decide when to stop.
     */
    internal var innerUdpReceiveBindOn = false
    private var mainControlShutdown = false
    private var mainControlStateUpdateTime: Long = 0
    /**
     * Set by dataStreamWaitToSend and udpWaitInPause on timeout and, being internal, by other
     * classes; the line builder in serviceNewPrintStart and dataSendInControl stop on it, and
     * resetCommunicationBuffer clears it.
     */
    internal var rtControlAbort = false
    internal var rtControlPause = false
    /**
     * Counts datagrams from the connected device; innerUdpOnlineRequestStart reads it after every
     * three sends and treats zero as a possibly lost connection.
     */
    private var udpReceiveCounter = 0
    private var updateSendTime: Long = 0

    private var databaseSql = DatabaseSql()
    internal var sqlProces = SqlProcess()
    /**
     * Serves both as the local port the receive sockets bind and as the destination port of every
     * send.
     */
    private val udpPort = 33696
    private val cipherMessage = CipherMessage()
    /**
     * Command prefix decoded once from a fixed byte table at construction; most commands sent to
     * the device are this prefix followed by a numeric code, ']' and any arguments, e.g. cmdAppVem
     * + "210]".
     */
    internal val cmdAppVem: String = cipherMessage.decodeToReadableMsg(
            ubyteArrayOf(44u, 55u, 146u, 35u, 44u, 122u, 74u, 90u, 110u, 249u, 77u, 31u), 0)
    /**
     * MAC of the last device for which the online version check succeeded; reconnecting to the
     * same MAC skips the check.
     */
    internal var lastConnectedMac = ""
    private var dataInLastSystemState = ""
    /**
     * Last work and machine positions and the offset between them, one value per axis in the units
     * the device reports; msgProcessUpdateStatus derives whichever position a report leaves out.
     */
    private var dataInWPos = arrayOf(0.0, 0.0, 0.0)
    private var dataInMPos = arrayOf(0.0, 0.0, 0.0)
    private var dataInWcoDifference = arrayOf(0.0, 0.0, 0.0)
    private var dataOutPackageToSend = ""
    /**
     * The five packet numbers from the device's last UBuf report; dataStreamResendPackage compares
     * their smallest and largest values to decide whether a packet was lost.
     */
    private var dataOutPackageSendGroup = arrayOf<Int?>(0, 0, 0, 0, 0)
    /**
     * Copies of sent packets, each starting with its "<n>" tag, so dataStreamResendPackage can
     * find one by number and send it again; dataStreamWaitToSend removes the oldest entry each
     * time it releases a send.
     */
    private var dataOutPackageResendList = ArrayList<String>()
    private var codeStreamSpeed = 100
    private var codeStreamMaxSpindle = 10
    private var codeStreamPointTime = 1
    private var uploadSuccessMessage = ""
    /**
     * Ring of the last five resent packet numbers, written by dataStreamResendPackage at
     * dataResendCounter.
     */
    private var dataResendRecorder = arrayOf<Int?>(0, 0, 0, 0, 0)

    // 设备返回的状态码
    private val inUploadStart = 200
    private val inUploadReady = 201
    private val inUploadSuccess = 202
    private val inUploadCancel = 203
    private val inUploadFail = 204
    private val inFileInfoOk = 210
    private val inRangeFileOk = 212
    private val inRangeFileEnd = 213
    private val inRangeNewOk = 214
    private val inRangeNewEnd = 215
    private val inRangeFileEr = 216
    private val inRangeNewEr = 217
    private val inPrintStartOk = 220
    private val inPrintEndOk = 221
    private val inPrintStopOk = 222
    private val inPrintHoldOk = 223
    private val inPrintResumeOk = 224
    private val inPrintAccHoldOk = 230
    private val inPrintStartError = 231
    private val inPrintNoCover = 232
    private val inPrintLimitOver = 233
    private val inHomeStartOk = 240
    private val inHomeLimitOver = 241
    private val inRunLimitOver = 242
    private val inSetFactoryHomeOk = 243
    private val inSetFactoryQuadData = 245
    private val inSetFactoryQuadOk = 246
    private val inSetFactoryQuadEr = 247
    /**
     * Device replies carry a numeric code from their fifth character up to the first ']';
     * msgProcessUploadIn, msgProcessControlIn and msgProcessEspIn compare it with these constants,
     * and only msgProcessEspIn handles the 100 series.
     */
    private val inEspSetStationOk = 100
    private val inEspSetStationError = 101
    private val inEspSetStationFail = 102
    private val inEspGetSettings = 103
    private val inEspHandshakeRespond = 106
    private val inEspOtaOk = 112
    private val inEspOtaError = 113

    /**
     * Stays null until registerListener runs; every callback below uses !!, so any reply sent
     * before registration throws NullPointerException on the calling thread.
     */
    internal var imageListener:ImageCallbackListener? = null
    override fun registerListener(listener: ImageCallbackListener) {
        imageListener = listener
    }

    /**
     * Runs imageProcessInputRotate on a new thread and answers InputOk or InputFail with code 12;
     * an exception during processing is printed and also answered with InputFail.
     */
    override fun imageServiceImageInput(filePathIn: String, filePathOut: String, filePathMid: String) {

        object : Thread() {
            override fun run() {
                try {
                    if (imageProcessClass.imageProcessInputRotate(filePathIn, filePathOut, filePathMid)) {
                        //返回给Activity 图像输入OK
                        imageListener!!.onActivityRespond("InputOk", 12)
                        return

                    } else {
                        //返回给Activity 图像输入失败
                        imageListener!!.onActivityRespond("InputFail", 12)
                        return
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    //返回给Activity 图像输入失败
                    imageListener!!.onActivityRespond("InputFail", 12)
                }

            }
        }.start()
    }

    //----------------------图像处理部分--------------------------
    //图像显示处理
    override fun imageServiceImageConvert(filePathIn: String, filePathOut: String) {
        // ImageConvertThread receives the paths and this binder and runs on its own thread, so
        // this call returns before any conversion work is done.
        ImageConvertThread(filePathIn, filePathOut, this).start()
    }

    //显示图像转换为灰度图
    internal fun imageConvertGray(fileIn: String, fileOut: String) {
        // Decodes the file, applies the brightness and contrast from Definition.imageColorParams,
        // converts with imageCvToGray, saves and answers ConvertOk with code 15.
        // BitmapFactory.decodeFile returns null for a missing or unreadable file, and that null is
        // passed straight into imageSetBrightnessAndContrastRatio.
        val filePathIn = fileIn //输入图像的绝对路径
        val filePathOut = fileOut //输出图像的绝对路径

        //获取Bitmap的RGB图像数据
        val bitmap = BitmapFactory.decodeFile(filePathIn)

        //设置亮度和对比度
        val imageRgbContrast = imageProcessClass.imageSetBrightnessAndContrastRatio(bitmap, Definition.imageColorParams.alpha, Definition.imageColorParams.beta)


        //---------------  图像转灰度图像 --------------------
        val srcClone = imageProcessClass.imageCvToGray(imageRgbContrast)

        //保存
        val gray = File(filePathIn)
        val preview = File(filePathOut)
        imageProcessClass.saveBitmap(srcClone, gray, preview)

        //返回给Activity 图像转换成功
        imageListener!!.onActivityRespond("ConvertOk", 15)
    }

    //显示图像转换为二值图
    internal fun imageConvertBinary(fileIn: String, fileOut: String) {
        // Same sequence as imageConvertGray except that imageCvToBinary produces the result; the
        // reply is the same ConvertOk with code 15.
        val filePathIn = fileIn //输入图像的绝对路径
        val filePathOut = fileOut //输出图像的绝对路径

        //获取Bitmap的RGB图像数据
        val bitmap = BitmapFactory.decodeFile(filePathIn)

        //设置亮度和对比度
        val imageRgbContrast = imageProcessClass.imageSetBrightnessAndContrastRatio(bitmap, Definition.imageColorParams.alpha, Definition.imageColorParams.beta)

        //---------------  图像转二值图像 --------------------
        val srcClone = imageProcessClass.imageCvToBinary(imageRgbContrast)

        //保存
        val gray = File(filePathIn)
        val preview = File(filePathOut)
        imageProcessClass.saveBitmap(srcClone, gray, preview)

        //返回给Activity 图像转换成功
        imageListener!!.onActivityRespond("ConvertOk", 15)
    }

    //显示图像转换为轮廓图
    internal fun imageConvertContours(fileIn: String, fileOut: String) {
        // Besides writing the outline image, this leaves the traced contours in imageContoursList,
        // which imageToCodeContours (image mode 5) reads later, so it must run before coding in
        // that mode. Large photos are first scaled down to about 1500x1500 pixels of area.
        val filePathIn = fileIn //输入图像的绝对路径
        val filePathOut = fileOut //输出图像的绝对路径

        //获取Bitmap的RGB图像数据
        var bitmap = BitmapFactory.decodeFile(filePathIn)

        //设置亮度和对比度
        bitmap = imageProcessClass.imageSetBrightnessAndContrastRatio(bitmap, Definition.imageColorParams.alpha, Definition.imageColorParams.beta)

        //先判断并处理最大输入范围的问题
        val maxInputSize = 1500 //单边最大拍照尺寸

        val originalPicHeight = bitmap.getHeight()

        val originalPicWidth = bitmap.getWidth()

        //计算宽高比例，如果在最大像素*最大像素之内，不需要处理，仍然采用原始大小
        val  tempPixel = (originalPicHeight * originalPicWidth).toDouble()
        // Square root of the pixel count's ratio to 1500*1500, by which each side is divided. A
        // 3000x2000 photo gives sqrt(6000000/2250000) = 1.633, so it is scaled to 1837x1224. Images
        // at or under 2250000 pixels keep their size.
        val  scaleRate = Math.sqrt(tempPixel / maxInputSize / maxInputSize)
        // Both new sides are truncated by toInt, and the filter flag true makes createScaledBitmap
        // smooth the reduced image bilinearly.
        if (scaleRate > 1) {
            //超出了尺寸,需要重新计算和处理
            bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (originalPicWidth / scaleRate).toInt(),
                    (originalPicHeight / scaleRate).toInt(),
                    true
            )
        }

        //---处理图像------
        val outBitmap = imageCvToContours(bitmap);


        //保存
        val gray = File(filePathIn)
        val preview = File(filePathOut)
        imageProcessClass.saveBitmap(outBitmap, gray, preview)

        //返回给Activity 图像转换成功
        imageListener!!.onActivityRespond("ConvertOk", 15)
    }

    // SRC画面转变为 contours轮廓画面，目的是看到接下来代码的轮廓数据
    private fun imageCvToContours(bitmapIn: Bitmap): Bitmap {

        //创建目标图像的Mat格式
        val srcMat = org.opencv.core.Mat() //输入图像Mat格式
        //转换成OpenCv格式
        Utils.bitmapToMat(imageProcessClass.imageColorReverse(imageProcessClass.imageCvToGray(bitmapIn)), srcMat)

        // The gray image is inverted before bitmapToMat so dark strokes turn bright, matching
        // imageCvFindContours, which keeps pixels brighter than 100 as foreground; imageCvFilter
        // runs first, and 1 is the width of the black border added on every side.
        val resMat = imageCvFindContours(imageProcessClass.imageCvFilter(srcMat), 1)


        // resMat is the padded canvas, so with a border of 1 the output is 2 pixels wider and
        // taller than the input: a 1000x800 image yields a 1002x802 bitmap. matToBitmap needs a
        // bitmap of the same size as the Mat, which is why the size comes from resMat.
        var outputBitmap =  Bitmap.createBitmap(resMat.width(), resMat.height(), Bitmap.Config.RGB_565)
        //遍历Mat数据给Bitmap 以RGB565格式转换为Bitmap
        Utils.matToBitmap(resMat, outputBitmap)
        //灰度值反转(确保原始图成黑底白字)
        return imageProcessClass.imageColorReverse(outputBitmap)
    }

    //求轮廓
    private var imageContoursList: ArrayList<org.opencv.core.MatOfPoint2f> = ArrayList<org.opencv.core.MatOfPoint2f>()

    /**
     * Traces outlines in the given image and returns a black three-channel canvas with each traced
     * outline drawn in white, 2 pixels wide. As a side effect it replaces imageContoursList with
     * smoothed copies of the contours whose area exceeds 2, which imageToCodeContours later turns
     * into points.
     */
    private fun imageCvFindContours(
            matIn: org.opencv.core.Mat,
            roundBoarder: Int):org.opencv.core.Mat {

        // Cleared first so the list only ever holds contours of the latest image; it is a field
        // because imageToCodeContours reads it in a later call.
        imageContoursList.clear();
        //-------------求轮廓等处理-----------------
        val binary = org.opencv.core.Mat()
        val paddingSrc = org.opencv.core.Mat()

        // Pixels above 100 become 255 and all others 0; findContours treats every non-zero pixel
        // as foreground.
        org.opencv.imgproc.Imgproc.threshold(
                matIn, binary, 100.0, 255.0,
                org.opencv.imgproc.Imgproc.THRESH_BINARY
        )

        //黑色扩边
        org.opencv.core.Core.copyMakeBorder(
                binary,
                paddingSrc,
                roundBoarder,
                roundBoarder,
                roundBoarder,
                roundBoarder,
                org.opencv.core.Core.BORDER_CONSTANT,
                org.opencv.core.Scalar(0.0, 0.0, 0.0)
        )
        // findContours fills this with one four-int entry per contour (next, previous, first child
        // and parent index), in the same order as org_counters.
        val hierarchy = org.opencv.core.Mat()
        val org_counters: ArrayList<org.opencv.core.MatOfPoint> = java.util.ArrayList()

        // RETR_TREE keeps holes and nested outlines with their full nesting, and CHAIN_APPROX_NONE
        // keeps every boundary pixel instead of only corner points, so the lists are dense;
        // imageToCodeContours thins them later by distance.
        org.opencv.imgproc.Imgproc.findContours(
                paddingSrc,
                org_counters,
                hierarchy,
                org.opencv.imgproc.Imgproc.RETR_TREE,
                org.opencv.imgproc.Imgproc.CHAIN_APPROX_NONE
        )

        //轮廓点序列 CV_32S 数据
        var ind = org.opencv.core.Mat()
        // contourArea measures the polygon through the boundary pixels, so a 2x2 pixel blob has
        // area 1 and a one-pixel-wide line has area 0; the > 2 test drops such specks from
        // imageContoursList, while every contour is still drawn below.
        for (z in 0..org_counters.size - 1) {
            //本次轮廓面积如果大于 2像素则处理
            if (org.opencv.imgproc.Imgproc.contourArea(org_counters.get(z)) > 2) {
                //平滑轮廓后加入轮廓列表
                imageContoursList.add(
                        imageProcessClass.imageSmoothContours(org_counters.get(z))
                )

                //记录该轮廓的层级信息
                //转换成MAT CV_32S
                ind.push_back(hierarchy.col(z))
            }
        }

        // Copy of the hierarchy entries of the kept contours, passed to drawContours as its
        // hierarchy argument.
        val outBitmap = ind.clone()

        // Black canvas with three 8-bit channels, the size of the padded image: the input plus the
        // border on each side.
        val result = org.opencv.core.Mat.zeros(paddingSrc.size(), org.opencv.core.CvType.CV_8UC3)

        //color = [B G R]
        val color = org.opencv.core.Scalar(255.0, 255.0, 255.0)

        //------------------参数说明------------------
        // @param image Destination image.
        // @param contours All the input contours. Each contour is stored as a point vector.
        // @param contourIdx Parameter indicating a contour to draw. If it is negative, all the contours are drawn.
        // @param color Color of the contours.
        // @param thickness Thickness of lines the contours are drawn with. If it is negative (for example, thickness=CV_FILLED ), the contour interiors are drawn.
        // @param lineType Line connectivity. See #LineTypes
        // @param hierarchy Optional information about hierarchy. It is only needed if you want to draw only some of the contours (see maxLevel ).
        // @param maxLevel Maximal level for drawn contours. If it is 0, only the specified contour is drawn.
        // If it is 1, the function draws the contour(s) and all the nested contours. If it is 2, the function draws the contours, all the nested contours,
        // all the nested-to-nested contours, and so on. This parameter is only taken into account when there is hierarchy available.
        // @param offset Optional contour shift parameter. Shift all the drawn contours by the specified \f$\texttt{offset}=(dx,dy)\f$ .

        for (id in 0..org_counters.size - 1) {
            // maxLevel 0 draws only contour id itself, lineType 8 gives 8-connected lines, and
            // thickness 2 strokes the outline without filling it; the loop runs over every contour
            // found, including those left out of imageContoursList.
            org.opencv.imgproc.Imgproc.drawContours(
                    result, org_counters,
                    id,
                    color,
                    2,
                    8,
                    outBitmap,
                    0,
                    org.opencv.core.Point()
            )
        }
        // Only the raw OpenCV list is cleared; the smoothed copies stay in imageContoursList for
        // imageToCodeContours.
        org_counters.clear()
        return result
    }


    /**
     * Runs coding on a new thread: image modes 1 to 4 use the raster scan and mode 5 the contour
     * list; any other mode does nothing and sends no reply. An exception is printed and also
     * leaves the listener without a ToCodeOk or ToCodeFail reply.
     */
    override fun imageServiceImageToCode(filePath: String) {
        object : Thread() {
            override fun run() {
                try {
                    when(Definition.printOutParams.imageMode) {
                        1 -> {
                            imageToCodePointLine(filePath)
                        }

                        2 -> {
                            imageToCodePointLine(filePath)
                        }

                        3 -> {
                            imageToCodePointLine(filePath)
                        }
                        4 -> {
                            imageToCodePointLine(filePath)
                        }
                        5 -> {
                            imageToCodeContours(filePath)

                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }.start()
    }


    //基于轮廓的转码算法
    private fun imageToCodeContours(filePathOut: String) {

        // Builds the point list from imageContoursList; the file is read only for its pixel
        // height, which sets the ratio of print height to pixels.
        android.util.Log.i("ImageService", "..........    start to code..........." + imageContoursList.size)
        // With no contours it returns before clearing the old lists and without a ToCodeOk or
        // ToCodeFail reply.
        if (imageContoursList.size == 0) {
            return
        }

        Definition.imageToCodePosList.clear()
        Definition.imageToCodeRangeList.clear()

        // A file that cannot be decoded makes bitmap.height throw, which imageServiceImageToCode
        // catches and prints.
        val bitmap = BitmapFactory.decodeFile(filePathOut)

        //加工的距离范围
        val PrintY = Definition.printOutParams.size.y

        val pixsY =  bitmap.height

        //按照Y方向长度确定分辨率
        val result =  PrintY.toDouble() / pixsY.toDouble()  //分辨率

        //---------------- 距离小于0.4mm的点舍去，防止太近 ---------
        val distMirror = 0.4
        // The 0.4 mm limit is turned into pixels and squared so the loop can compare squared
        // distances without a square root: a 40 mm tall print of a 400-pixel image gives result
        // 0.1 per pixel and distMirrorQuad 0.16 / 0.01 = 16, so points within 4 pixels of the last
        // kept point are dropped.
        val distMirrorQuad = distMirror * distMirror / (result * result)   //做一个平方
        // Starting at 0 makes the first point pass the 50 ms throttle, so progress is reported at
        // once.
        var timeStamp: Long = 0
        //轮廓起点坐标
        var firstArrayX = 0.0
        var firstArrayY = 0.0
        //上一个保留点坐标
        var lastArrayX = 0.0
        var lastArrayY = 0.0


        var progress = 0.0
        var progressLast = 0


        imageContoursList.size
        //--------- 图像处理提速，进度条控制 -------------

        //两层for循环，外层为轮廓，内层为轮廓点
        //外层ArrayList循环轮廓 ii
        for (ii in 0..imageContoursList.size - 1) {
            //轮廓点转换为数组
            val array = imageContoursList[ii].toArray()

            //内层 Mat循环点 jj
            for (jj in array.indices) {

                //--------- 图像处理提速，进度条控制 -------------
                val tempTime = System.currentTimeMillis()
                // Progress is reported at most every 50 ms; the formula uses the current contour's
                // point count for every contour, e.g. contour ii=1 of 4 with 100 points at jj=49
                // gives (50 + 100) * 100 / 400 = 37.5, sent as 37 when it exceeds the last value
                // sent.
                if (tempTime - timeStamp > 50) {
                    //获取当前进度
                    progress = (jj + 1 + ii * array.size).toDouble() * 100 / (imageContoursList.size * array.size)
                    if (progress > progressLast) {
                        progressLast = progress.toInt()

                        imageListener!!.onActivityProgressSet(progressLast)
                    }
                    timeStamp = tempTime
                }

                //--------- 图像处理提速，进度条控制 -------------
                val dataX = array[jj].x
                val dataY = array[jj].y

                //首次处理
                if (jj == 0) {
                    // The first point of every contour carries s 255 and the others 0; in
                    // serviceNewPrintStart this mode takes the last branch, where both values
                    // produce the same line.
                    Definition.imageToCodePosList.add(
                        ImageToCodeItem(dataX.toFloat(), dataY.toFloat(), 255.toShort())
                    )

                    // firstArray keeps the start so the contour's last point can be replaced by
                    // it, closing the outline without a distance test; lastArray is the reference
                    // for the distance test. A contour of exactly one point only gets its start
                    // entry.
                    firstArrayX = dataX
                    firstArrayY = dataY
                    lastArrayX = dataX
                    lastArrayY = dataY
                } else {
                    //非首次处理
                    //判断是否激光关闭
                    if (jj == array.size-1) {
                        //最后一个点,回到轮廓起点闭合
                        Definition.imageToCodePosList.add(
                            ImageToCodeItem(firstArrayX.toFloat(), firstArrayY.toFloat(), 0.toShort())
                        )
                    } else {
                        //不是首次,也不是最后 ,距离过近的点舍去
                        val tempX = dataX - lastArrayX
                        val tempY = dataY - lastArrayY
                        // Too-close points are skipped without moving lastArray, so distance is
                        // always measured from the last kept point; a curve of 1-pixel steps with
                        // distMirrorQuad 16 keeps every fourth point, since squared distances run
                        // 1, 4, 9, 16.
                        if (tempX * tempX + tempY * tempY < distMirrorQuad) {
                        } else {
                            Definition.imageToCodePosList.add(
                                ImageToCodeItem(dataX.toFloat(), dataY.toFloat(), 0.toShort())
                            )
                            lastArrayX = dataX
                            lastArrayY = dataY
                        }
                    }
                }
            }
        }

        //所有坐标生成完毕后进行最终处理
        imageFinalCodeListProcess(result.toFloat())
        Log.i("ImageService", "ImageCoordPosList-------------------------------------0000000" + Definition.imageToCodePosList.size)


    }

    // Converts a bitmap file into the list of code points, scanning the image row by row
    // in alternating directions and recording the start and end of every inked run.
    @Throws(RemoteException::class)
    private fun imageToCodePointLine(filePathOut: String) {

        //Set up for overtravel settings
        var ave_acc = 0.5f * Definition.printOutParams.speed * Definition.printOutParams.speed / 3600f / 300f
        // ave_acc equals 0.5 * (speed / 60)² / 300, i.e. v² / (2 * 300) with v = speed / 60; speed
        // 1200 gives 0.5 * 400 / 300 = 0.667. It becomes the overtravel length added before and
        // after scanned rows in modes 1 and 2.
        var overtravel = ave_acc

        // Mode 1 caps the overtravel at 16 dots: with dpm 10 the cap is 1.6, so speed 3000 (0.5 *
        // 2500 / 300 = 4.17) is reduced to 1.6, while speed 1200 keeps 0.667.
        if (Definition.printOutParams.imageMode == 1) {
            val overTravelThresh = 16f / Definition.printOutParams.dpm
            if (ave_acc > overTravelThresh) {
                ave_acc = overTravelThresh
                overtravel = overTravelThresh
            }
        }

        // Recovers the speed from the possibly capped distance and is only logged: 0.667 gives
        // sqrt(400) = 20, the cap 1.6 gives about 31.
        val speed = Math.sqrt((2 * ave_acc * 300).toDouble()).toFloat()

        Log.i(
                "ImageService",
                "...Set overtravel..: $ave_acc ${0.5f * Definition.printOutParams.speed * Definition.printOutParams.speed / 3600f / 300f},Speed: $speed mm/sec"
        )

        val grayLimit = if ((Definition.printOutParams.imageMode == 1) || (Definition.printOutParams.imageMode == 3))
            11
        else
            12

        // With limit 11 every non-white pixel is ink, with limit 12 only black pixels are
        fun isInk(value: Int) = grayLimit == 11 && value < 255 || grayLimit == 12 && value == 0

        // Both lists are global and shared with the upload code, so they are cleared before any
        // point is added; a failure later in this method leaves them partly filled.
        Definition.imageToCodePosList.clear()
        Definition.imageToCodeRangeList.clear()

        val bitmap = BitmapFactory.decodeFile(filePathOut)

        // Print height per source pixel, later used to convert pixel distances to output units in
        // imageFinalCodeListProcess and in the overtravel helpers. bitmap!! throws when the file
        // could not be decoded, which imageServiceImageToCode catches without replying.
        val codeScale = Definition.printOutParams.size.y / bitmap!!.height.toDouble()
        Log.i(
                "ImageService",
                "bitmap size- to code-" + bitmap.width + "-" + bitmap.height + "-" + Definition.printOutParams.size + "-" + codeScale
        )

        val sizeY = bitmap.height
        val sizeX = bitmap.width

        // pxy is the number of output rows (print height times dpm) and pxx the matching number of
        // columns at the image's aspect ratio, rounded: a 400x300 image printed 30 high at dpm 10
        // gives pxy 300 and pxx 400.
        val pxy = (Definition.printOutParams.size.y * Definition.printOutParams.dpm).toInt()
        val pxx = (sizeX * 1.0 / sizeY * pxy + 0.5).toInt()
        Log.i("ImageService", "size-$sizeX-$sizeY-$pxx-$pxy")

        // Maps output row 0 to source row 0 and row pxy - 1 to source row sizeY - 1, so both edges
        // land exactly on pixels: 300 source rows scanned as 600 output rows give 299 / 599 =
        // 0.4992 source rows per step.
        val factorPropSizeHeight =
                (sizeY - 1).toDouble() / (pxy - 1)
        val lastCol = sizeX - 1
        val lastPx = pxx - 1
        // Same mapping for columns; its ceiling is also the number of columns searched when a line
        // starts or ends.
        val factorPropSizeWidth = lastCol.toDouble() / lastPx
        Log.i(
                "ImageService",
                "imageToCodePointLine    heightProp:$factorPropSizeHeight, widthProp:$factorPropSizeWidth"
        )

        val dpm = Definition.printOutParams.dpm.toFloat()
        val dpi = Definition.printOutParams.dpm.toFloat()
        val size = Definition.printOutParams.size.y

        //get whole bitmap data
        val bitData = IntArray(sizeX * sizeY)
        // getPixels returns ARGB ints with a row stride of sizeX, so pixel (x, y) is bitData[y *
        // sizeX + x]; the later 'and 0xFF' keeps only the blue byte, which equals the gray level
        // when the image is gray.
        bitmap.getPixels(bitData, 0, sizeX, 0, 0, sizeX, sizeY)
        val sizeBuf = bitmap.rowBytes        //get buffer size

        var yRatioState = 0            //1: on a pixel row, 2: between two pixel rows
        var xRatioState = 0            //1: on a pixel column, 2: between two pixel columns
        // Rows are scanned in alternating directions, but the direction only flips after a row
        // that produced a line, so empty rows leave it unchanged.
        var reverseDir = false
        var lastTime: Long = 0

        if (pxy > 0) {
            var i = 0

            do {
                // Source position of this output row; a fraction below 0.001 is snapped to 0 so
                // floating error does not make an exact row look like one between two rows. With
                // step 0.4992, row 2 gives 0.9984: source row 0, offset 0.9984, state 2.
                val yScaled = i * factorPropSizeHeight
                val bitDataCurYPos = Math.floor(yScaled).toInt()
                var offsetVal = yScaled - bitDataCurYPos
                if (offsetVal < 0.001)
                    offsetVal = 0.0

                when {
                    offsetVal == 0.0 -> yRatioState = 1
                    offsetVal > 0.0 && offsetVal < 1 -> yRatioState = 2
                }

                // y stays in source-pixel units including the fraction; imageFinalCodeListProcess
                // converts it to output units later.
                val yOffsetCurPos = bitDataCurYPos + offsetVal
                var lineInRow = false        //a line was started in this row

                if (pxx > 0) {
                    var lastY = yOffsetCurPos
                    var yPos = 0.0
                    var lastOffsetLineSave = 0.0    //x position of the last inked point
                    var xOffsetCurPos = 0.0
                    var j = 0
                    // These persist along the row, so a line started at one column can be ended
                    // many columns later.
                    var addState = 0                //1 while a line is open
                    var bitDataCurXPosPrev = 0      //pixel column of the last inked point

                    // j runs from 0 to pxx - 1; the break at the bottom ends the row after the
                    // last column.
                    while (true) {  //Loop Horizontal
                        val prevYPos = yPos
                        val nextJ = j + 1

                        // Progress is sent at most every 50 ms, and lastTime only advances when a
                        // report was sent, because curTime is set back to lastTime otherwise. Rows
                        // count from i + 1, e.g. pxx 400, pxy 300, i 149, j 199 gives (150 * 400 +
                        // 200) * 100 / 120000 = 50.
                        var curTime = System.currentTimeMillis()
                        if (curTime - lastTime > 50) {
                            val progress = (((i + 1) * pxx + j + 1) * 100.0 / (pxx * pxy)).toInt()
                            imageListener!!.onActivityProgressSet(progress)
                        } else {
                            curTime = lastTime
                        }

                        val xScaled = j * factorPropSizeWidth
                        var bitDataCurXPos = Math.floor(xScaled).toInt()
                        var offsetValX = xScaled - bitDataCurXPos
                        if (offsetValX < 0.001) offsetValX = 0.0

                        when {
                            offsetValX == 0.0 -> xRatioState = 1
                            offsetValX > 0.0 && offsetValX < 1 -> xRatioState = 2
                        }

                        // When scanning backwards the column is mirrored (column c becomes lastCol
                        // - c) and neighbours are read at -1, so bitDataCurXPos is always a real
                        // source column and the stored x values need no mirroring later.
                        val shiftDir = if (reverseDir) -1 else 1
                        if (reverseDir) bitDataCurXPos = lastCol - bitDataCurXPos

                        //get Greyscale value of all 4 pixels
                        val color = intArrayOf(255, 255, 255, 255)
                        // bitData index of the first pixel of the current source row.
                        val bitDataRowPos = sizeX * bitDataCurYPos

                        // color holds up to four samples: the current pixel, its neighbour in scan
                        // direction, the pixel below and the diagonal one; a sample stays 255
                        // unless isInk accepts it, so non-ink pixels never enter the average.
                        val curValue = bitData[bitDataRowPos + bitDataCurXPos] and 0xFF
                        if (isInk(curValue)) color[0] = curValue

                        if (xRatioState == 2) {
                            val value = bitData[bitDataRowPos + bitDataCurXPos + shiftDir] and 0xFF
                            if (isInk(value)) color[1] = value
                        }

                        if (yRatioState == 2) {
                            val bitDataNextRowPos = (bitDataCurYPos + 1) * sizeX
                            val belowValue = bitData[bitDataNextRowPos + bitDataCurXPos] and 0xFF
                            if (isInk(belowValue)) color[2] = belowValue

                            if (xRatioState == 2) {
                                val value = bitData[bitDataNextRowPos + bitDataCurXPos + shiftDir] and 0xFF
                                if (isInk(value)) color[3] = value
                            }
                        }

                        // Average of inked samples only: samples 100, 200, 255 and 255 give gray
                        // 150; with no inked sample the step counts as white.
                        var sumColor = 0
                        var countColors = 0
                        for (c in color) {
                            if (c < 255) {
                                sumColor += c
                                countColors++
                            }
                        }

                        var gray: Int
                        val hasInk: Boolean
                        // No ink: y falls back to lastY so a following line end uses the row where
                        // the line was drawn.
                        if (countColors == 0) {
                            yPos = lastY
                            gray = 255
                            hasInk = false
                        } else {
                            // Ink: x starts at the integer column and is shifted toward the
                            // neighbour below.
                            gray = sumColor / countColors
                            xOffsetCurPos = bitDataCurXPos.toDouble()
                            hasInk = true

                            //Shift the x position between the pixels that carry ink
                            when {
                                // On an exact row with offsetValX 0.4, current and next pixel
                                // inked gives col + 0.4 and only the next pixel gives col + 1.
                                // Between rows and columns with two inked samples, current and
                                // below keep col, next and diagonal give col + 1, any other pair
                                // col + 0.4; three or four inked samples give col + 0.4. Between
                                // rows on an exact column x stays at col.
                                yRatioState == 1 && xRatioState == 1 -> xOffsetCurPos += offsetValX * shiftDir
                                yRatioState == 1 && xRatioState == 2 -> when {
                                    color[0] < 255 && color[1] < 255 -> xOffsetCurPos += offsetValX * shiftDir
                                    color[1] < 255 -> xOffsetCurPos += shiftDir
                                }
                                yRatioState == 2 && xRatioState == 2 -> when (countColors) {
                                    1 -> if (color[1] < 255 && color[3] < 255) xOffsetCurPos += shiftDir
                                    2 -> when {
                                        color[0] < 255 && color[2] < 255 -> {
                                        }
                                        color[1] < 255 && color[3] < 255 -> xOffsetCurPos += shiftDir
                                        else -> xOffsetCurPos += offsetValX * shiftDir
                                    }
                                    3, 4 -> xOffsetCurPos += offsetValX * shiftDir
                                }
                            }
                            yPos = yOffsetCurPos
                        }

                        if (offsetVal == 0.0) {
                            Log.i(
                                    "ImageService",
                                    " i = $i, $gray, $sumColor, $countColors, ${color[0]}, ${color[1]}, ${color[2]}, ${color[3]}"
                            )
                        }

                        if (hasInk) {
                            // addState 0 means no line is open, so this is the first inked step
                            // after white or at the start of a row.
                            if (addState == 0) {
                                //Line start: search against the scan direction for the first inked pixel
                                val shiftXStartLoop = Math.ceil(factorPropSizeWidth).toInt()
                                var startX = xOffsetCurPos
                                var grayStart = 255
                                var found = false
                                for (x in 1..shiftXStartLoop) {
                                    val pointShiftSave = bitDataCurXPos - shiftDir * x
                                    if (pointShiftSave < 0 || pointShiftSave > lastCol) break
                                    val value = bitData[bitDataRowPos + pointShiftSave] and 0xFF
                                    if (isInk(value)) {
                                        grayStart = value
                                        startX = pointShiftSave.toDouble()
                                        found = true
                                    }
                                }

                                var bottomX = xOffsetCurPos
                                var grayBottom = 255
                                // When the row lies between two source rows the same search runs
                                // on the row below.
                                if (yRatioState == 2) {
                                    val bitDataNextRowPos = sizeX * (bitDataCurYPos + 1)
                                    val shiftYStartLoop = Math.ceil(factorPropSizeWidth).toInt()
                                    for (x in 1..shiftYStartLoop) {
                                        val pointShiftSave = bitDataCurXPos - shiftDir * x
                                        if (pointShiftSave < 0 || pointShiftSave > lastCol) break
                                        val value = bitData[bitDataNextRowPos + pointShiftSave] and 0xFF
                                        if (isInk(value)) {
                                            bottomX = pointShiftSave.toDouble()
                                            grayBottom = value
                                            found = true
                                        }
                                    }
                                }

                                //Interpolate between the current row and the row below
                                if (found) {
                                    // Interpolates by the row fraction: grayStart 0 and grayBottom
                                    // 255 with offsetVal 0.25 give 63, and x moves a quarter of
                                    // the way from startX to bottomX. When only one row had a hit,
                                    // the other side keeps its unsearched value.
                                    gray = (grayStart + (grayBottom - grayStart) * offsetVal).toInt()
                                    xOffsetCurPos = startX + (bottomX - startX) * offsetVal
                                }

                                //add code points
                                when (Definition.printOutParams.imageMode) {
                                    // Modes 3 and 4 add the start point directly, 3 with the gray
                                    // level and 4 with 0. Modes 1 and 2 only start a line before
                                    // the last column, marking the start with gray 255 and, on the
                                    // first line of the row, putting lead-in overtravel in front
                                    // of it: several points in mode 1, one in mode 2.
                                    3 ->
                                        Definition.imageToCodePosList.add(
                                                ImageToCodeItem(
                                                        xOffsetCurPos.toFloat(),
                                                        yPos.toFloat(),
                                                        imageProcessClass.imagePackageGrayAndDirToShort(gray, shiftDir)
                                                )
                                        )
                                    4 ->
                                        Definition.imageToCodePosList.add(
                                                ImageToCodeItem(
                                                        xOffsetCurPos.toFloat(),
                                                        yPos.toFloat(),
                                                        imageProcessClass.imagePackageGrayAndDirToShort(0, shiftDir)
                                                )
                                        )
                                    1 ->
                                        if (j < lastPx) {
                                            if (!lineInRow) {
                                                imageGetListOfOverTravel(
                                                        true,
                                                        true,
                                                        overtravel,
                                                        xOffsetCurPos,
                                                        yPos,
                                                        shiftDir,
                                                        codeScale.toFloat()
                                                )
                                            }
                                            Definition.imageToCodePosList.add(
                                                    ImageToCodeItem(
                                                            xOffsetCurPos.toFloat(),
                                                            yPos.toFloat(),
                                                            imageProcessClass.imagePackageGrayAndDirToShort(255, shiftDir)
                                                    )
                                            )
                                        }
                                    2 ->
                                        if (j < lastPx) {
                                            if (!lineInRow) {
                                                imageGetListOfOverTravel(
                                                        true,
                                                        false,
                                                        overtravel,
                                                        xOffsetCurPos,
                                                        yPos,
                                                        shiftDir,
                                                        codeScale.toFloat()
                                                )
                                            }
                                            Definition.imageToCodePosList.add(
                                                    ImageToCodeItem(
                                                            xOffsetCurPos.toFloat(),
                                                            yPos.toFloat(),
                                                            imageProcessClass.imagePackageGrayAndDirToShort(255, shiftDir)
                                                    )
                                            )
                                        }
                                }

                                // lastOffsetLineSave and bitDataCurXPosPrev record the last inked
                                // point, where the end search starts.
                                lastOffsetLineSave = xOffsetCurPos
                                lastY = yPos
                                bitDataCurXPosPrev = bitDataCurXPos
                                addState = 1
                                lineInRow = true
                            } else {
                                // Inside a line, modes 1, 3 and 4 add every inked step; mode 2
                                // adds nothing until the last column, where it fills the run with
                                // evenly spaced points through imageSetLineBinaryData and then
                                // adds the end point.
                                when (Definition.printOutParams.imageMode) {
                                    3 ->
                                        Definition.imageToCodePosList.add(
                                                ImageToCodeItem(
                                                        xOffsetCurPos.toFloat(),
                                                        yPos.toFloat(),
                                                        imageProcessClass.imagePackageGrayAndDirToShort(gray, shiftDir)
                                                )
                                        )
                                    4 ->
                                        Definition.imageToCodePosList.add(
                                                ImageToCodeItem(
                                                        xOffsetCurPos.toFloat(),
                                                        yPos.toFloat(),
                                                        imageProcessClass.imagePackageGrayAndDirToShort(0, shiftDir)
                                                )
                                        )
                                    1 ->
                                        Definition.imageToCodePosList.add(
                                                ImageToCodeItem(
                                                        xOffsetCurPos.toFloat(),
                                                        yPos.toFloat(),
                                                        imageProcessClass.imagePackageGrayAndDirToShort(gray, shiftDir)
                                                )
                                        )
                                    2 ->
                                        if (j == lastPx) {
                                            val xPos = xOffsetCurPos.toFloat()
                                            val yPosF = yPos.toFloat()
                                            imageSetLineBinaryData(xPos, yPosF, shiftDir, codeScale.toFloat())
                                            // Add the point to the path code list
                                            Definition.imageToCodePosList.add(
                                                    ImageToCodeItem(
                                                            xPos,
                                                            yPosF,
                                                            imageProcessClass.imagePackageGrayAndDirToShort(0, shiftDir)
                                                    )
                                            )
                                        }
                                }

                                lastOffsetLineSave = xOffsetCurPos
                                lastY = yPos
                                bitDataCurXPosPrev = bitDataCurXPos
                            }
                        } else if (addState != 0) {
                            //Line end: search past the last inked pixel for the end of the line
                            val shiftXStartLoop = Math.ceil(factorPropSizeWidth).toInt()
                            // Entered on the first white step after ink; up to ceil(widthProp)
                            // columns beyond the last inked column are checked and the farthest
                            // inked one wins.
                            var endX = lastOffsetLineSave
                            var grayEnd = 255
                            var found = false
                            for (x in 1..shiftXStartLoop) {
                                val pointShiftSave = bitDataCurXPosPrev + shiftDir * x
                                if (pointShiftSave < 0 || pointShiftSave > lastCol) break
                                val value = bitData[bitDataRowPos + pointShiftSave] and 0xFF
                                if (isInk(value)) {
                                    endX = pointShiftSave.toDouble()
                                    grayEnd = value
                                    found = true
                                }
                            }

                            var bottomX = lastOffsetLineSave
                            var grayBottom = 255
                            if (yRatioState == 2) {
                                val bitDataNextRowPos = sizeX * (bitDataCurYPos + 1)
                                val shiftYStartLoop = Math.ceil(factorPropSizeWidth).toInt()
                                for (x in 1..shiftYStartLoop) {
                                    val pointShiftSave = bitDataCurXPosPrev + shiftDir * x
                                    if (pointShiftSave < 0 || pointShiftSave > lastCol) break
                                    val value = bitData[bitDataNextRowPos + pointShiftSave] and 0xFF
                                    if (isInk(value)) {
                                        grayBottom = value
                                        bottomX = pointShiftSave.toDouble()
                                        found = true
                                    }
                                }
                            }

                            // For modes 1, 3 and 4 the last list entry is overwritten with the
                            // interpolated end, at the y of the previous step; mode 2 is handled
                            // by the block below. If nothing is found, the end stays at the last
                            // inked point.
                            if (found) {
                                xOffsetCurPos = endX + (bottomX - endX) * offsetVal
                                val grayLineEnd = (grayEnd + (grayBottom - grayEnd) * offsetVal).toInt()
                                // Replace the previous code point with the interpolated line end
                                val z = Definition.imageToCodePosList.size - 1
                                yPos = prevYPos
                                when (Definition.printOutParams.imageMode) {
                                    1, 3 -> {
                                        Definition.imageToCodePosList[z].x = xOffsetCurPos.toFloat()
                                        Definition.imageToCodePosList[z].y = yPos.toFloat()
                                        Definition.imageToCodePosList[z].s =
                                                imageProcessClass.imagePackageGrayAndDirToShort(grayLineEnd, shiftDir)
                                    }
                                    4 -> {
                                        Definition.imageToCodePosList[z].x = xOffsetCurPos.toFloat()
                                        Definition.imageToCodePosList[z].y = yPos.toFloat()
                                        Definition.imageToCodePosList[z].s =
                                                imageProcessClass.imagePackageGrayAndDirToShort(0, shiftDir)
                                    }
                                }
                            } else {
                                yPos = prevYPos
                                xOffsetCurPos = lastOffsetLineSave
                            }

                            //Add additional Code Point for mode 2
                            if (Definition.printOutParams.imageMode == 2) {
                                // imageSetLineBinaryData fills from the last list entry, the
                                // line's start point in this mode, up to this end, and the end is
                                // then added with gray 0.
                                val xPos = xOffsetCurPos.toFloat()
                                val yPosF = yPos.toFloat()
                                imageSetLineBinaryData(xPos, yPosF, shiftDir, codeScale.toFloat())
                                // Add the point to the path code list
                                Definition.imageToCodePosList.add(
                                        ImageToCodeItem(
                                                xPos,
                                                yPosF,
                                                imageProcessClass.imagePackageGrayAndDirToShort(0, shiftDir)
                                        )
                                )
                            }

                            lastY = yPos
                            // Clears the open-line state; lastY keeps the row of the finished line
                            // for the lead-out below.
                            addState = 0    //Reset
                        } else {
                            lastY = yPos
                            yPos = prevYPos
                        }

                        //Catch End of a line: add the overtravel points
                        if (j == lastPx && lineInRow) {
                            // Lead-out starts at the last x and runs in scan direction, several
                            // points in mode 1 and one in mode 2; a line still open at the last
                            // column gets no end search, only this lead-out.
                            when (Definition.printOutParams.imageMode) {
                                1 ->
                                    imageGetListOfOverTravel(
                                            false,
                                            true,
                                            overtravel,
                                            xOffsetCurPos,
                                            lastY,
                                            shiftDir,
                                            codeScale.toFloat()
                                    )
                                2 ->
                                    imageGetListOfOverTravel(
                                            false,
                                            false,
                                            overtravel,
                                            xOffsetCurPos,
                                            lastY,
                                            shiftDir,
                                            codeScale.toFloat()
                                    )
                            }
                        }

                        lastTime = curTime
                        if (nextJ >= pxx) break
                        j = nextJ
                    }
                }

                //Reverse Direction Only when there is a valid Point on the line
                if (lineInRow) reverseDir = !reverseDir
                i++

            } while (i < pxy)
        }

        // 100 is sent before the final pass, which restarts progress at 0 and reports its own.
        imageListener!!.onActivityProgressSet(100)
        imageFinalCodeListProcess(codeScale.toFloat())
    }

    // -------------- image to code methods
    private fun imageGetListOfOverTravel(
        isOverTravelLeft: Boolean,
        isGrayAndPos: Boolean,
        xOverTravel: Float,
        startXPos: Double,
        startYPos: Double,
        scanDirection: Int,
        codeScaleRatio: Float
    ) {
        // Adds lead-in (isOverTravelLeft true) or lead-out points on row startYPos, in pixel
        // units. xOverTravel * dpm gives the step count: dpm 10 and 0.667 give 6 steps of
        // xOverTravel / codeScaleRatio / 6 pixels, 1.11 pixels with codeScaleRatio 0.1. Lead-in
        // runs from 6 steps before the start to 1 step before it, lead-out from 1 to 6 steps
        // after; with isGrayAndPos false one point at the full distance is added instead.
        val xOverTravelDpi = (Definition.printOutParams.dpm * xOverTravel).toInt()
        val xOverTravelNormalized = xOverTravel / codeScaleRatio / xOverTravelDpi
        // Less than one step, e.g. dpm 10 with overtravel 0.05, adds nothing;
        // xOverTravelNormalized is a float division and is not used in that case.
        if (xOverTravelDpi == 0) {
            return
        }
        if (isGrayAndPos) {
            for (i in 0 until xOverTravelDpi) {
                val xPos = if (isOverTravelLeft) {
                    startXPos.toFloat() - (xOverTravelDpi - i) * scanDirection * xOverTravelNormalized
                } else {
                    scanDirection * (i + 1) * xOverTravelNormalized + startXPos.toFloat()
                }
                Definition.imageToCodePosList.add(
                    ImageToCodeItem(
                        xPos, startYPos.toFloat(),
                        imageProcessClass.imagePackageGrayAndDirToShort(255, scanDirection)
                    )
                )
            }
        } else {
            val xPos = if (isOverTravelLeft) {
                startXPos.toFloat() - scanDirection * xOverTravel / codeScaleRatio
            } else {
                startXPos.toFloat() + scanDirection * xOverTravel / codeScaleRatio
            }
            Definition.imageToCodePosList.add(
                ImageToCodeItem(
                    xPos, startYPos.toFloat(),
                    imageProcessClass.imagePackageGrayAndDirToShort(255, scanDirection)
                )
            )
        }
    }

    /**
     * Mode 2 only: fills evenly spaced points between the last list entry and a new end on the
     * same row, the end itself being added by the caller. The gap in output units is compared with
     * Definition.imageLineIntervalBinary; if that interval were 10, a gap of 32 gives (32 + 4.99)
     * / 10 = 3 parts and two inserted points 10.67 apart, while gaps up to 15 get none.
     */
    private fun imageSetLineBinaryData(newXPos: Float, newYPos: Float, scanDirection: Int, codeScaleRatio: Float) {
        if (Definition.printOutParams.imageMode != 2 || Definition.imageToCodePosList.size == 0) {
            return
        }
        // Exact float comparison: the end must lie on the same y as the last entry, otherwise
        // nothing is filled.
        if (Definition.imageToCodePosList[Definition.imageToCodePosList.size - 1].y != newYPos) {
            return
        }
        val lastXPos = Definition.imageToCodePosList[Definition.imageToCodePosList.size - 1].x
        val distanceIn80Pix = (newXPos - lastXPos) * scanDirection * codeScaleRatio
        if (distanceIn80Pix > Definition.imageLineIntervalBinary * 1.5) {
            var pixelCount = ((distanceIn80Pix + 4.99f) / Definition.imageLineIntervalBinary).toInt()
            // Raising 1 to 2 guarantees at least one inserted point once the gap passed the
            // 1.5-interval test.
            if (pixelCount == 1) {
                pixelCount = 2
            }
            val pushInterval80Pix = distanceIn80Pix / pixelCount
            val stepValue = pushInterval80Pix / codeScaleRatio
            Log.i("ImageService", "line set: " + scanDirection + ", " + distanceIn80Pix + ", " + pixelCount + ", " + stepValue + ", " + lastXPos + ", " + newXPos)
            if (1 < pixelCount) {
                for (count in 1 until pixelCount) {
                    val xPos = lastXPos + count * stepValue * scanDirection
                    Log.i("ImageService", "count: " + count + ", " + xPos)
                    Definition.imageToCodePosList.add(
                        ImageToCodeItem(
                            xPos, newYPos,
                            imageProcessClass.imagePackageGrayAndDirToShort(0, scanDirection)
                        )
                    )
                }
            }
        }
        Log.i("ImageService", "line binary: $newXPos, $newYPos, $distanceIn80Pix, $lastXPos, $codeScaleRatio")
    }

    /**
     * Finds the pixel bounding box, then maps each point to x' = (x - xMin - sx * W) * scale and
     * y' = (H - sy * H - (y - yMin)) * scale, with (sx, sy) from Definition.settingsOutputStartPos
     * and W, H the box size; y is flipped so the image top gets the largest value. With W 200, H
     * 100, scale 0.1 and start (0.5, 0.5), x spans -10..10, y spans -5..5 and (xMin, yMin) becomes
     * (-10, 5). An empty list answers ToCodeFail.
     */
    @Throws(RemoteException::class)
    private fun imageFinalCodeListProcess(codeScaleRatio: Float) {
        if (Definition.imageToCodePosList.size > 0) {
            imageListener!!.onActivityProgressSet(0)
            var xMin = Definition.imageToCodePosList[0].x
            var xMax = Definition.imageToCodePosList[0].x
            var yMin = Definition.imageToCodePosList[0].y
            var yMax = Definition.imageToCodePosList[0].y
            // Each point is compared with the running box; the else-if is enough because a value
            // below the minimum cannot also exceed the maximum.
            for (i in 0..Definition.imageToCodePosList.size - 1) {
                if (Definition.imageToCodePosList[i].x < xMin) {
                    xMin = Definition.imageToCodePosList[i].x
                } else if (Definition.imageToCodePosList[i].x > xMax) {
                    xMax = Definition.imageToCodePosList[i].x
                }
                if (Definition.imageToCodePosList[i].y < yMin) {
                    yMin = Definition.imageToCodePosList[i].y
                } else if (Definition.imageToCodePosList[i].y > yMax) {
                    yMax = Definition.imageToCodePosList[i].y
                }
            }
            val xLineSize = xMax - xMin
            val yLineSize = yMax - yMin
            val xLeftSideToMoveDistance = -Definition.settingsOutputStartPos.x * xLineSize
            val yLeftSideToMoveDistance = -Definition.settingsOutputStartPos.y * yLineSize
            // Both corners use the same mapping as the points: the first holds the smallest x and
            // y, the second the largest, (-10, -5) and (10, 5) in the example above.
            val outputLineRangeLeftTopPosOffiset =
                PointF((xMin + xLeftSideToMoveDistance - xMin) * codeScaleRatio,
                    (yLeftSideToMoveDistance + yLineSize - yMax + yMin) * codeScaleRatio)
            val outputLineRangeRightBottomPosOffiset =
                PointF((xMax + xLeftSideToMoveDistance - xMin) * codeScaleRatio,
                    (yLeftSideToMoveDistance + yLineSize - yMin + yMin) * codeScaleRatio)
            Definition.imageToCodeRangeList.clear()
            // Five range entries: the corners (minX, maxY), (maxX, maxY), (maxX, minY) and (minX,
            // minY), then the size. Readers take minX from [0].x, maxX from [1].x, minY from [3].y
            // and maxY from [0].y, and toWifiDataStreamRangeStart checks for exactly five entries.
            Definition.imageToCodeRangeList.add(
                ImageToCodeItem(
                    outputLineRangeLeftTopPosOffiset.x,
                    outputLineRangeRightBottomPosOffiset.y,
                    0
                )
            )
            Definition.imageToCodeRangeList.add(
                ImageToCodeItem(
                    outputLineRangeRightBottomPosOffiset.x,
                    outputLineRangeRightBottomPosOffiset.y,
                    0
                )
            )
            Definition.imageToCodeRangeList.add(
                ImageToCodeItem(
                    outputLineRangeRightBottomPosOffiset.x,
                    outputLineRangeLeftTopPosOffiset.y,
                    0
                )
            )
            Definition.imageToCodeRangeList.add(
                ImageToCodeItem(
                    outputLineRangeLeftTopPosOffiset.x,
                    outputLineRangeLeftTopPosOffiset.y,
                    0
                )
            )
            Definition.imageToCodeRangeList.add(
                ImageToCodeItem(
                    xLineSize * codeScaleRatio,
                    yLineSize * codeScaleRatio,  // range size, not a position
                    0
                )
            )
            // Progress for the rescale pass is sent at most every 200 ms and only when it rises.
            var preProgress = 0L
            var progressValue = 0
            val max = Definition.imageToCodePosList.size
            for (i in 0..Definition.imageToCodePosList.size - 1) {
                val currentTime = System.currentTimeMillis()
                if (currentTime - preProgress > 200) {
                    preProgress = currentTime
                    val progress = 1.0 * (i + 1) * 100 / max
                    if (progress > progressValue) {
                        progressValue = progress.toInt()
                        imageListener!!.onActivityProgressSet(progressValue)
                    }
                }
                Definition.imageToCodePosList[i].x =
                    (Definition.imageToCodePosList[i].x + xLeftSideToMoveDistance - xMin) * codeScaleRatio
                Definition.imageToCodePosList[i].y =
                    (yLeftSideToMoveDistance + yLineSize - Definition.imageToCodePosList[i].y + yMin) * codeScaleRatio
            }
            imageListener!!.onActivityProgressSet(100)
            Log.i("ImageService", "imageToCodePointLine code editing ok......" + Definition.imageToCodePosList.size)
            imageListener!!.onActivityRespond("ToCodeOk", 17)
        } else {
            imageListener!!.onActivityRespond("ToCodeFail", 17)
        }
    }

    @Throws(RemoteException::class)
    override fun toServiceMsg(msg: String) {
        // Hands the message and this binder to ServiceMsgThread, so its handling runs on a
        // separate thread.
        ServiceMsgThread(msg, this).start()
    }

    /**
     * Confirms a discovered device by name: data needs at least two '|' fields, field 1 matching a
     * name in Definition.deviceComingList. The decoded message goes straight to that device's IP
     * through udpSendData, which, unlike udpSendFinalData, does not need udpConnectOk; an unknown
     * name or a stopped receive thread sends nothing.
     */
    internal fun serviceConnectConfirm(data: String) {
        val list = data.split("|")
        if (list.size < 2) {
            return
        }
        var ip = ""
        for (i in 0..Definition.deviceComingList.size - 1) {
            if (Definition.deviceComingList[i].name == list[1]) {
                ip = Definition.deviceComingList[i].ip
                break
            }
        }
        Log.i("ImageService", "....connect confirm....$data,,$ip")
        if (ip.isNotEmpty() && innerUdpReceiveBindOn) {
            val s = cipherMessage.decodeToReadableMsg(byteArrayOf(37, -73, -109, 99, 41, 58, 74, -102, 107,
                -71, -120, 28, -12, 119, -46, 22, 109, -69, -51, 26, -85, 54, -110, 94, 108, -10, 78, -104, 40, 118,
                17, -36, -18, -73, -55, 28), 0)
            udpSendData(s, ip)
            Log.i("ImageService", "....connect confirm.222..send data.$s,,$ip")
            // closes the connection if the device has not confirmed within two seconds
            object : Thread() {
                override fun run() {
                    try {
                        // udpConnectOk is set by udpGetNewConnectionMsg when the device's
                        // connection message arrives; otherwise serviceConnectClose clears the
                        // stored name and IP and sends DisconnectOk.
                        Thread.sleep(2000L)
                        if (!Definition.udpConnectOk) {
                            serviceConnectClose()
                            Log.i("ImageService", "TTT...............UdpWaitForConnectThread stop....")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }.start()
        }
    }

    /**
     * The flags are cleared first so loops from an earlier attempt see them false; the broadcast
     * and receive threads then set their own flags back to true once they run.
     */
    internal fun serviceConnectStart() {
        innerUdpReceiveBindOn = false
        innerUdpBroadcastOn = false
        Definition.udpConnectOk = false
        Definition.deviceComingList.clear()
        innerUdpBroadcastStart()
        innerUdpReceiveBindStart()
    }

    @Throws(RemoteException::class)
    internal fun serviceConnectClose() {
        innerUdpReceiveBindOn = false
        innerUdpBroadcastOn = false
        Definition.udpConnectOk = false
        Log.i("ImageService", ",...serviceConnectStart false,, " + Definition.connectionInfo.ip)
        Definition.connectionInfo.name = ""
        Definition.connectionInfo.ip = ""
        imageListener!!.onActivityRespond("DisconnectOk", 12)
    }

    /**
     * Receive loop for the link. reuseAddress is set before bind so another socket on udpPort can
     * be bound while an older one is still open, as innerOnResumeBackToActivity does; the flag
     * turns true only after bind succeeds, so a failed bind leaves it false.
     */
    private fun innerUdpReceiveBindStart() {
        object : Thread() {
            override fun run() {
                try {
                    Log.i("ImageService", "##...UDP Receive Bind Thread Start!")
                    val socket = DatagramSocket(null)
                    socket.reuseAddress = true
                    socket.bind(InetSocketAddress(udpPort))
                    innerUdpReceiveBindOn = true
                    // Datagrams longer than 1024 bytes are cut to the buffer size.
                    val bs = ByteArray(1024)
                    val packet = DatagramPacket(bs, 1024)
                    while (innerUdpReceiveBindOn) {
                        socket.receive(packet)
                        if (packet.length == 0) {
                            continue
                        }
                        val s = String(packet.data, 0, packet.length, Charsets.UTF_8)
                        // InetAddress.toString() has the form host/address; without a resolved
                        // host name it is '/' plus the address, so removing '/' leaves the text
                        // compared with connectionInfo.ip.
                        val ip = packet.address.toString().replace("/", "")
                        // ignore packets sent by this device itself
                        if (Definition.localDeviceInfo.ip == ip) {
                            continue
                        }
                        // receive() shrinks the packet length to each datagram's size, so it is
                        // restored to 1024 before the next receive.
                        packet.length = 1024
                        if (s.length == 1) {
                            val charAt = s[0]
                            Log.i("ImageService",
                                "udp ip--222-- >" + packet.address + ", get msg-->" + charAt + ", " + charAt.code)
                        }
                        if (s.startsWith("larkm1Stop")) {
                            Log.i("ImageService", "get wrong data-->$ip, get msg-->$s")
                            continue
                        }
                        // Once connected, only datagrams from the connected IP are processed, and
                        // udpReceiveCounter tells the online checker the device is alive.
                        if (Definition.udpConnectOk && ip == Definition.connectionInfo.ip) {
                            udpReceiveCounter++
                            innerUdpReceived(s)
                            continue
                        }
                        // Before a connection only messages starting with '>' are considered, the
                        // same prefix that udpSendData and udpSendFinalData encrypt.
                        if (!Definition.udpConnectOk && s.startsWith(">")) {
                            udpGetNewConnectionMsg(s, ip)
                        }
                    }
                    Log.i("ImageService", "##...UDP Bind Thread Finished!")
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Only clears udpConnectOk and tells the listener; innerUdpOnlineRequestStart then calls
     * serviceConnectClose on its next pass.
     */
    private fun serviceConnectStopByDeviceMsg() {
        Definition.udpConnectOk = false
        imageListener!!.onActivityRespond("DisconnectByDevice", 12)
        Log.i("ImageService", "...Get End Msg, Disconnected")
    }

    internal fun udpSetCoverState(setOn: Boolean) {
        object : Thread() {
            override fun run() {
                // Sends command 242 or 243, waits 100 ms, then sends the single byte 177, the byte
                // innerUdpOnlineRequestStart sends periodically; the sleep is why this runs on its
                // own thread.
                val s = cmdAppVem + if (setOn) "242]" else "243]"
                udpSendFinalData(s)
                Thread.sleep(100L)
                dataSendRealTimeCmd(177)
            }
        }.start()
    }

    /**
     * Receive loop like innerUdpReceiveBindStart, without skipping this device's own datagrams or
     * messages that start with the stop marker.
     */
    private fun udpBindStart() {
        object : Thread() {
            override fun run() {
                try {
                    Log.i("ImageService", "UDPService-------resetart udp bind service-------- ")
                    val socket = DatagramSocket(null)
                    socket.reuseAddress = true
                    socket.bind(InetSocketAddress(udpPort))
                    innerUdpReceiveBindOn = true
                    val bs = ByteArray(1024)
                    val packet = DatagramPacket(bs, 1024)
                    while (innerUdpReceiveBindOn) {
                        socket.receive(packet)
                        if (packet.length == 0) {
                            continue
                        }
                        val s = String(packet.data, 0, packet.length, Charsets.UTF_8)
                        val ip = packet.address.toString().replace("/", "")
                        packet.length = 1024
                        if (Definition.udpConnectOk && ip == Definition.connectionInfo.ip) {
                            udpReceiveCounter++
                            innerUdpReceived(s)
                            continue
                        }
                        if (!Definition.udpConnectOk && s.startsWith(">")) {
                            udpGetNewConnectionMsg(s, ip)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Sends one text datagram to the given IP, even before a connection exists. Text starting with
     * '>' is encrypted first, a newline is appended when missing, and each call opens and closes
     * its own socket; send errors, including an unresolvable IP, are printed and dropped.
     */
    internal fun udpSendData(data: String, ip: String) {
        var message = data
        try {
            if (message.startsWith(">")) {
                message = cipherMessage.encryptMsgCode(message, 1)
            }
            if (!message.endsWith("\n")) {
                message += "\n"
            }
            val socket = DatagramSocket()
            val bytes = message.toByteArray(Charsets.UTF_8)
            val length = bytes.size
            val byName = InetAddress.getByName(ip)
            socket.send(DatagramPacket(bytes, length, byName, udpPort))
            socket.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Discovery broadcast on its own thread; udpGetNewConnectionMsg clears innerUdpBroadcastOn as
     * soon as any device answers, which ends the sending.
     */
    private fun innerUdpBroadcastStart() {
        object : Thread() {
            override fun run() {
                try {
                    val socket = DatagramSocket()
                    innerUdpBroadcastOn = true
                    var i = 0
                    // broadcast the start message three times, half a second apart
                    while (innerUdpBroadcastOn) {
                        val bytes = "LarkStart".toByteArray(Charsets.UTF_8)
                        // The target address comes from a system property and falls back to the
                        // limited broadcast address; 9 below is the byte length of the fixed
                        // message.
                        val byName = InetAddress.getByName(System.getProperty("larkm1.broadcast.address", "255.255.255.255"))
                        socket.send(DatagramPacket(bytes, 9, byName, udpPort))
                        Thread.sleep(500L)
                        if (++i > 2) {
                            break
                        }
                    }
                    socket.close()
                    // Still set after the last send means no device answered, so the receive loop
                    // is told to stop as well.
                    if (innerUdpBroadcastOn) {
                        Log.i("ImageService", "##...UDP Broadcast stop, no device found!")
                        if (innerUdpReceiveBindOn) {
                            innerUdpReceiveBindOn = false
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                innerUdpBroadcastOn = false
            }
        }.start()
    }

    /**
     * Handles encrypted messages before a connection exists. Clearing the broadcast flag first
     * keeps the broadcast thread from stopping the receiver; the message is then decrypted and
     * dispatched by the decoded marker it contains, the first matching branch winning.
     */
    private fun udpGetNewConnectionMsg(oldGet: String, receivedIp: String) {
        innerUdpBroadcastOn = false

        var getCmd = oldGet.replace("\n", "")
        getCmd = cipherMessage.decryptMsgCode(getCmd, 1)

        Log.i("ImageService", "get udpGetNewConnectionMsg $oldGet, $getCmd")

        if (getCmd.contains(cipherMessage.decodeToReadableMsg(byteArrayOf(),0))) {
            // Brackets are removed and the rest split by '|': at least four fields are needed,
            // field 1 must equal the expected model tag, field 2 is the name and field 3 the
            // second ComingItem value. A name already in the list is ignored, so the first IP seen
            // for a name is kept.
            val comingInfo = getCmd.replace("[", "").replace("]", "").split("|")
            if (comingInfo.size < 4) {
                return
            }

            if (comingInfo[1] == "LARKM1") { //found device coming
                var i = 0
                while (i <= Definition.deviceComingList.size - 1) {
                    if (Definition.deviceComingList[i].name == "" + comingInfo[2]) {
                        return
                    }
                    i++
                }

                Definition.deviceComingList.add(
                    ComingItem(
                        "" + comingInfo[2],
                        comingInfo[3],
                        receivedIp
                    )
                )

                imageListener!!.onActivityRespond("DeviceComing", 12)
            }

        } else if (getCmd.contains(cipherMessage.decodeToReadableMsg(byteArrayOf(),0))) {

        } else if (getCmd.contains(cipherMessage.decodeToReadableMsg(byteArrayOf(),0))) {

        } else if (getCmd.contains(cipherMessage.decodeToReadableMsg(byteArrayOf(),0))) {
            Log.i("ImageService", "...new conncet: $getCmd")
            // The candidate list is cleared and at least eight fields are required; field 0 is
            // read after its first ':', field 2 as the version and field 7 as the trigger mode.
            Definition.deviceComingList.clear()

            val connectionInfo = getCmd.replace("[", "").replace("]", "").split("|")
            if (connectionInfo.size < 8) {
                return
            }

            Definition.connectionInfo = ConnectionItem(
                connectionInfo[0].substring(connectionInfo[0].indexOf(":") + 1),
                "" + connectionInfo[1],
                connectionInfo[2].toFloat(),
                connectionInfo[3],
                receivedIp,
                connectionInfo[4],
                "NotCheck",
                connectionInfo[7].toInt()
            )

            // When field 2 reads exactly 1.0, fields 5 and 6 supply the version and build;
            // versions up to 1.2 then select machineType 1 and later ones 2.
            if (Definition.connectionInfo.version == 1.0f) {
                Definition.connectionInfo.version = connectionInfo[5].toFloat()
                Definition.connectionInfo.build = connectionInfo[6]
            }

            Definition.machineType = if(Definition.connectionInfo.version<=1.2f) 1 else 2

            Log.i(
                "ImageService",
                "get connection info: " +
                    Definition.connectionInfo!!.model + "," +
                    Definition.connectionInfo!!.name + ", " +
                    Definition.connectionInfo!!.version + ", " +
                    Definition.connectionInfo!!.build + ", " +
                    Definition.connectionInfo!!.ip + ", " +
                    Definition.connectionInfo!!.mac + ", " +
                    Definition.connectionInfo!!.triggermode
            )

            // connectedStatusSync makes the next status report set systemState from the device's
            // state text once.
            Definition.udpConnectOk = true
            Definition.connectedStatusSync = true
            Definition.connectNewStarted = true

            imageListener!!.onActivityRespond("ConnectOk", 12)

            val date = Calendar.getInstance()
            val day = date.get(Calendar.DATE)

            Log.i(
                "ImageService",
                "new connection, check date: $day, ${Definition.localDeviceInfo!!.lastCheckTime}, $lastConnectedMac"
            )
            // An online version check runs at most once per stored day of month and only for a MAC
            // other than the last checked one; lastCheckTime below 0 means never checked. Day and
            // MAC are stored only when sqlNewVersionAutoCheck succeeds, and NewAppVersion is sent
            // when the found version exceeds 1.4.
            if (Definition.localDeviceInfo!!.lastCheckTime < 0 || Definition.localDeviceInfo!!.lastCheckTime >= 0 && Definition.localDeviceInfo!!.lastCheckTime != day) {
                if (lastConnectedMac == "" || lastConnectedMac != Definition.connectionInfo!!.mac) {
                    if (sqlProces.sqlNewVersionAutoCheck(Definition.connectionInfo!!.model, -11)) {
                        Log.i(
                            "ImageService",
                            "new connection, get version on line: " + Definition.newAppVersion
                        )
                        Definition.localDeviceInfo!!.lastCheckTime = day
                        lastConnectedMac = Definition.connectionInfo!!.mac
                        if(Definition.newAppVersion>1.4f) imageListener!!.onActivityRespond("NewAppVersion", 12)
                    }
                }
            }

            // Flow-control state is reset before the online checker starts; firmware 1.4 or later
            // also receives command 108.
            resetCommunicationBuffer()

            innerUdpOnlineRequestStart()

            if(Definition.connectionInfo!!.version>=1.4f) udpSendFinalData(cmdAppVem+"108]")
        }
    }


    /**
     * Liveness check on its own thread. In the foreground it sends byte 177 every 2 s in state 0
     * and every 0.5 s in states 11 to 16, and nothing in states 1 to 4. After three sends it reads
     * udpReceiveCounter: any datagram means online; none is tolerated in state 2 or above 21,
     * otherwise the state is reset and udpConnectOk cleared, closing the link at the end of that
     * pass. An idle device thus has about 6 s to answer.
     */
    private fun innerUdpOnlineRequestStart() {
        object : Thread() {
            override fun run() {
                try {
                    var count = 0
                    Log.i(
                        "ImageService",
                        "# OnlineCheck Start.." + Definition.systemState + "...." + udpReceiveCounter
                    )
                    while (true) {
                        if (Definition.runInBackGround == 1) {
                            when (Definition.systemState) {
                                0 -> {
                                    dataSendRealTimeCmd(177)
                                    count++
                                    sleep(2000)
                                }

                                1, 2, 3, 4 -> sleep(1000)

                                11, 12, 13, 14, 15, 16 -> {
                                    dataSendRealTimeCmd(177)
                                    count++
                                    sleep(500)
                                }

                                else -> sleep(2000)
                            }

                            if (count > 2) {
                                Log.i(
                                    "ImageService",
                                    "..............innerUdpOnlineRequestStart.....0.." + udpReceiveCounter + "..." + Definition.systemState
                                )
                                count = 0

                                if (udpReceiveCounter > 0) { //on line, and reset to ZERO
                                    udpReceiveCounter = 0
                                } else if (Definition.systemState>21) {
                                    udpReceiveCounter += 1
                                } else if (Definition.systemState == 2) {
                                    udpReceiveCounter += 1
                                } else {
                                    resetUploadAndPrintState()
                                    resetCommunicationBuffer()
                                    Definition.udpConnectOk = false
                                    Log.i(
                                        "ImageService",
                                        "IDLE, Connection lost, close...." + Definition.systemState
                                    )
                                }
                            }
                        } else if (Definition.runInBackGround == 2) { //preparing to go into background
                            // One tick per second; after 21 ticks runInBackGround becomes 3, and
                            // the block below stops the receive loop, sends a last 177 and ends
                            // this thread.
                            sleep(1000)
                            Definition.prepareInBackGroundCounter++
                            Log.i(
                                "ImageService",
                                "##...Prepare into Background, counting: " + System.currentTimeMillis() + ", " + Definition.prepareInBackGroundCounter + "."
                            )
                            if (Definition.prepareInBackGroundCounter > 20) {
                                Definition.runInBackGround = 3
                                Log.i(
                                    "ImageService",
                                    "##...Did run in background now: " + System.currentTimeMillis() + "..." + Definition.prepareInBackGroundCounter + ".."
                                )
                            }
                        }

                        if (!Definition.udpConnectOk) {
                            innerUdpReceiveBindOn = false
                            serviceConnectClose()
                            break
                        }

                        if (Definition.runInBackGround == 3) { // in background now
                            Log.i("ImageService", "##...In background now!!!")
                            innerUdpReceiveBindOn = false
                            Definition.prepareInBackGroundCounter = 0
                            dataSendRealTimeCmd(177)
                            break
                        }

                        // Also ends when the receive loop was told to stop, e.g. by
                        // innerOnResumeBackToActivity before it starts a fresh checker.
                        if (!innerUdpReceiveBindOn) break
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Starts the 21-second countdown run by innerUdpOnlineRequestStart, unless background mode 3
     * is already reached.
     */
    private fun innerActivityOnPause() {
        Log.i("ImageService", "##...onPause is called by Android!")
        if (Definition.runInBackGround != 3) {
            Definition.prepareInBackGroundCounter = 0
            Definition.runInBackGround = 2
            Log.i("ImageService", "Home onPause..........run in prepare to reset prepare counter")
        }
    }

    /**
     * Brings the link back to the foreground on a new thread: the old receive loop is told to
     * stop, connectedStatusSync makes the next status report resync systemState, and while
     * connected byte 177 is sent and a new receive thread and a new online checker start 200 ms
     * apart.
     */
    internal fun innerOnResumeBackToActivity() {
        Log.i("ImageService", "##...Home onResume is called by Android!")
        object : Thread() {
            override fun run() {
                if (innerUdpReceiveBindOn) {
                    innerUdpReceiveBindOn = false
                }

                Definition.runInBackGround = 1
                Definition.connectedStatusSync = true
                if (Definition.udpConnectOk) {
                    dataSendRealTimeCmd(177)

                    sleep(200)
                    innerUdpReceiveBindStart()

                    sleep(200)
                    innerUdpOnlineRequestStart()
                }
            }
        }.start()
    }


    /**
     * Sends the handshake and waits 10 steps, about 0.5 s, for a reply that sets the wait flag
     * such as inEspHandshakeRespond; returns true when none came, after sending
     * ConnectionNoRespond.
     */
    private fun connectWeakForRespond(): Boolean {
        udpSendFinalData("LarkHandShake")
        if (!waitForCommandRespond(10)) {
            imageListener!!.onActivityRespond("ConnectionNoRespond", 12)
            return true
        }
        return false
    }

    internal fun serviceRequestFileInfo() {
        // The 210 reply goes to innerFileInfoRequestIn, which sets the wait flag; the wait is 30
        // steps, about 1.5 s, and a timeout also resets systemState to 0 inside
        // waitForCommandRespond.
        udpSendFinalData(cmdAppVem+"210]")
        if (!waitForCommandRespond(30)) {
            imageListener!!.onActivityRespond("PrintLastFileError", 12)
        }
    }

    internal fun serviceSetImageDir() {
        var myCmd = cmdAppVem+"240]"
        // Appends a digit for Definition.imageDirState: 1 sends 3, 2 sends 1, 3 sends 0 and any
        // other value 2.
        when (Definition.imageDirState) {
            1 -> myCmd += "3"
            2 -> myCmd += "1"
            3 -> myCmd += "0"
            else -> myCmd += "2"
        }
        Log.i("ImageService", "...serviceSetImageDir: $myCmd")

        udpSendFinalData(myCmd)
    }

    /**
     * isStop sends the single byte 138 instead; otherwise only field 1 after the first '|' is
     * appended to command 244, and any later fields are dropped.
     */
    internal fun serviceNewHomeSettings(newValue: String, isStop: Boolean) {
        if (isStop) {
            dataSendRealTimeCmd(138)
            return
        }

        val comingCmd = newValue.split('|')
        if (comingCmd.size < 2) {
            return
        }

        udpSendFinalData(cmdAppVem+"244]"+comingCmd[1])
    }

    internal fun innerSettingsGoHome(newValue: String) {
        val comingCmd = newValue.split('|')
        if (comingCmd.size < 2) {
            return
        }

        // Any '1' anywhere in field 1 selects 245]1, so "10" and "01" both do; everything else
        // sends 245]0.
        if(comingCmd[1].contains("1")) udpSendFinalData(cmdAppVem+"245]1")
        else udpSendFinalData(cmdAppVem+"245]0")
    }

    internal fun serviceFactorySettingsSet(newValue: String, isStop: Boolean) {
        if (isStop) {
            dataSendRealTimeCmd(138)
            return
        }

        val comingCmd = newValue.split('|')
        if (comingCmd.size < 2) {
            return
        }

        udpSendFinalData(cmdAppVem+"248]"+comingCmd[1])
    }

    /**
     * Sends the eight correction values as X[0][0], X[0][1], X[1][0], X[1][1] and then Y in the
     * same order, the order serviceFactoryQuadDataIn reads them back; isRequest sends REQUEST
     * instead.
     */
    internal fun serviceFactoryQuadSet(newValue: String, isRequest: Boolean) {
        if (isRequest) {
            udpSendFinalData(cmdAppVem+"249]REQUEST")
        } else {
            udpSendFinalData(
                cmdAppVem+"249]"+
                    Definition.factoryQuadCorrectX[0][0]+"|"+
                    Definition.factoryQuadCorrectX[0][1]+"|"+
                    Definition.factoryQuadCorrectX[1][0]+"|"+
                    Definition.factoryQuadCorrectX[1][1]+"|"+
                    Definition.factoryQuadCorrectY[0][0]+"|"+
                    Definition.factoryQuadCorrectY[0][1]+"|"+
                    Definition.factoryQuadCorrectY[1][0]+"|"+
                    Definition.factoryQuadCorrectY[1][1]
            )
        }
    }

    private fun serviceFactoryQuadDataIn(newValue: String) {
        val quadDataIn = newValue.split("|")
        Log.i("ImageService", "get quad info: " + quadDataIn.size + ", " + newValue)
        // Needs nine fields: field 0 carries the reply code and fields 1 to 8 the values; shorter
        // replies are ignored without a listener reply.
        if (quadDataIn.size >= 9) {
            Definition.factoryQuadCorrectX[0][0] = quadDataIn[1].toFloat()
            Definition.factoryQuadCorrectX[0][1] = quadDataIn[2].toFloat()
            Definition.factoryQuadCorrectX[1][0] = quadDataIn[3].toFloat()
            Definition.factoryQuadCorrectX[1][1] = quadDataIn[4].toFloat()
            Definition.factoryQuadCorrectY[0][0] = quadDataIn[5].toFloat()
            Definition.factoryQuadCorrectY[0][1] = quadDataIn[6].toFloat()
            Definition.factoryQuadCorrectY[1][0] = quadDataIn[7].toFloat()
            Definition.factoryQuadCorrectY[1][1] = quadDataIn[8].toFloat()

            imageListener!!.onActivityRespond("QuadDataIn", 12)
        }
    }


    /**
     * speed and spindle are not used; the choice depends on shared state only. A coded image not
     * yet uploaded uses serviceNewRangeStart when imageFinalCodeListProcess left exactly five
     * range entries, and every other case uses serviceFileRangeStart.
     */
    override fun toWifiDataStreamRangeStart(
        speed: Int,
        spindle: Int
    ) {
        object : Thread() {
            override fun run() {
                Log.i(
                    "ImageService",
                    "...range start....: " + Definition.printCodeType + "..." + Definition.printNewUploadOk
                )

                if (Definition.printCodeType==2 && !Definition.printNewUploadOk) {
                    if (Definition.imageToCodeRangeList.size == 5) {
                        serviceNewRangeStart()
                    } else {
                        serviceFileRangeStart()
                    }
                } else {
                    serviceFileRangeStart()
                }

            }
        }.start()
    }

    /**
     * A coded image not yet uploaded is uploaded and then printed, provided it has points; an
     * uploaded one is printed again with the current settings; a device file is printed only after
     * innerFileInfoRequestIn accepted its settings.
     */
    override fun toServicePrintStart() {
        object : Thread() {
            override fun run() {

                Log.i("ImageService", "...toServicePrintStart........." + Definition.printCodeType + "......" + Definition.printNewUploadOk)

                if (Definition.printCodeType==2) {
                    if(!Definition.printNewUploadOk) {
                        if (Definition.imageToCodePosList.isNotEmpty()) serviceNewPrintStart()
                    } else {
                        serviceLastPrintStart(true)
                    }
                } else {
                    if(Definition.printReadFileOk) {
                        serviceLastPrintStart(true)
                    }
                }
            }
        }.start()
    }


    /**
     * Sets systemState 0, refreshes the print view and sends 10001, a value above the 0..10000
     * range used for upload progress.
     */
    private fun resetUploadAndPrintState() {
        Log.i("ImageService", "......resetUploadAndPrintState......")

        Definition.systemState = 0

        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        imageListener!!.onActivityProgressSet(10001)
    }

    private fun runInProgressValue(p: Int, m: Int) {
        // Scales p of m to 0..10000: 30 of 120 gives 2500.
        val progress = (10000f * p / m).toInt()
        assistProcess.assistSetUploadTimeByProgress(progress)
        imageListener!!.onActivityProgressSet(progress)
    }

    /**
     * Polls every 50 ms up to timeoutStep times, so 40 steps wait about 2 s, and returns true as
     * soon as a reply handler sets dataInWaitForRespondOk. During state 2 the elapsed steps are
     * shown as progress; a timeout or a non-positive step count resets systemState to 0 and
     * returns false.
     */
    private fun waitForCommandRespond(timeoutStep: Int): Boolean {
        dataInWaitForRespondOk = false

        if (timeoutStep <= 0) {
            resetUploadAndPrintState()
            return false
        }

        var i = 0
        do {
            i++
            Thread.sleep(50)

            if (dataInWaitForRespondOk) return true
            if (Definition.systemState == 2) {
                runInProgressValue(i - 1, timeoutStep)
            }
        } while (i < timeoutStep)

        resetUploadAndPrintState()
        return false
    }

    /**
     * Uploads the coded image and then starts printing: byte 189 and a 1 s pause, state 2, the
     * point list turned into text lines, header command 200 with a wait sized by the data, state
     * 3, padding for small uploads, the lines in numbered packets, waitForUploadEnd, then
     * serviceLastPrintStart. Any failure resets systemState and returns.
     */
    private fun serviceNewPrintStart() {
        dataSendRealTimeCmd(189)
        Thread.sleep(1000)

        Definition.systemState = 2
        Definition.msgRunTime = ""
        Definition.msgTotalTime = ""
        Definition.msgRemainTime = ""
        // The mask keeps the low 28 bits of the millisecond clock, so the value always fits a
        // positive Int.
        Definition.uploadTimeStart = (System.currentTimeMillis() and 0xFFFFFFFL).toInt()

        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)

        resetCommunicationBuffer()

        var newSpeed = Definition.printOutParams.speed
        // Power is sent times ten, so laser 80 becomes 800 and innerFileInfoRequestIn divides it
        // back; minimum power is forced to 0 except in modes 1 and 3.
        var newLaser = Definition.printOutParams.laser * 10

        if (Definition.printOutParams.imageMode != 1 && Definition.printOutParams.imageMode != 3) {
            Definition.printOutParams.minLaser = 0
        }
        val newMinLaser = Definition.printOutParams.minLaser * 10

        val dataFinalArray = ArrayList<String>()

        imageListener!!.onActivityProgressSet(0)

        var dataStr = ""
        var lastX = ""
        var lastY = ""
        val dataSymbols = DecimalFormatSymbols().apply {
            decimalSeparator = '.'
        }
        // The '.' separator keeps the text the same in every locale; ".00" writes two decimals
        // without a leading zero, so 0.5 becomes ".50", 3 becomes "3.00" and -0.25 becomes "-.25".
        val df = DecimalFormat(".00", dataSymbols)

        dataFinalArray.clear()
        dataOutUploadCharSendCount = 0

        if (Definition.printOutParams.imageMode == 4 || Definition.printOutParams.imageMode == 3) {
            DecimalFormat("0.000")

            // The empty first and last entries add no characters; the last one gives the final
            // send something to flush the buffered packet with.
            dataFinalArray.add("")

            var bFirstDone = false
            for (i in Definition.imageToCodePosList.indices) {
                if (rtControlAbort) break

                val dataX = "" + df.format(Definition.imageToCodePosList[i].x)
                val dataY = "" + df.format(Definition.imageToCodePosList[i].y)

                var dataLaser: Short = newLaser.toShort()
                if (Definition.printOutParams.imageMode == 3) {
                    dataLaser = imageProcessClass.dataStreamProcessGraySpindle(
                        Definition.imageToCodePosList[i].s, newLaser, newMinLaser
                    )
                }

                val dataHead: String
                if (!bFirstDone) {
                    dataHead = ""
                    bFirstDone = true
                } else {
                    dataHead = ""
                }

                // A line only carries the coordinates that changed since the previous one
                if (lastY == dataY) {
                    // Points (1, 2), (3, 2) and (3, 5) produce "1.002.00", "3.00" and "5.00", each
                    // followed by the power value and a newline.
                    dataStr = dataHead + dataX
                } else {
                    if (lastX == dataX) {
                        dataStr = dataHead + dataY
                    } else {
                        dataStr = dataHead + dataX + dataY
                    }
                    lastY = dataY
                }
                dataFinalArray.add(dataStr + "" + dataLaser.toInt() + "\n")
                lastX = dataX
            }
        } else if (Definition.printOutParams.imageMode == 2 || Definition.printOutParams.imageMode == 1) {
            // grey process
            var bFirstDone = Definition.printOutParams.imageMode != 1

            for (i in Definition.imageToCodePosList.indices) {
                if (rtControlAbort) break

                val signS = if (((Definition.imageToCodePosList[i].s.toInt() and 0x4000).toShort()).toInt() == 1) -1 else 1
                val dataX = "" + df.format(Definition.imageToCodePosList[i].x.toDouble() + signS * 0.0)
                val dataY = "" + df.format(Definition.imageToCodePosList[i].y.toDouble() + signS * 0.0)
                val srcS = Definition.imageToCodePosList[i].s

                val dataHead: String
                if (!bFirstDone) {
                    dataHead = ""
                    bFirstDone = true
                } else {
                    dataHead = ""
                }

                if (lastY == dataY) {
                    dataStr = dataHead + dataX
                } else if (lastX == dataX) {
                    dataStr = dataHead + dataY
                    lastY = dataY
                } else {
                    dataStr = dataHead + dataX + dataY
                    lastY = dataY
                }

                // Mode 1 writes a point whose low 11 bits of s equal 255, such as a line start or
                // overtravel point, with neither power nor newline, so the next point's text
                // follows directly; inked points carry the power from
                // dataStreamProcessGraySpindle. Mode 2 lines carry coordinates only.
                if ((srcS.toInt() and 0x7FF) == 255) {
                    if (Definition.printOutParams.imageMode == 1) {
                        dataFinalArray.add(dataStr + "")
                    } else {
                        dataFinalArray.add("" + dataStr + "\n")
                    }
                } else {
                    if (Definition.printOutParams.imageMode == 1) {
                        dataFinalArray.add(dataStr + "" + imageProcessClass.dataStreamProcessGraySpindle(srcS, newLaser, newMinLaser).toInt() + "\n")
                    } else {
                        dataFinalArray.add("" + dataStr + "\n")
                    }
                }
                lastX = dataX
            }
        } else {
            // line image data process
            for (i in Definition.imageToCodePosList.indices) {
                // Remaining modes, the contour mode 5 among them, write coordinates only; both
                // branches of the s test below produce the same line.
                if (rtControlAbort) break

                val dataX = "" + df.format(Definition.imageToCodePosList[i].x)
                val dataY = "" + df.format(Definition.imageToCodePosList[i].y)

                if (lastY == dataY) {
                    dataStr = dataX
                    lastX = dataX
                } else if (lastX == dataX) {
                    dataStr = dataY
                    lastY = dataY
                } else {
                    dataStr = dataX + dataY
                    lastY = dataY
                    lastX = dataX
                }

                if (Definition.imageToCodePosList[i].s.toInt() == 255) {
                    dataFinalArray.add("" + dataStr + "\n")
                } else {
                    dataFinalArray.add("" + dataStr + "\n")
                }
            }
        }

        dataFinalArray.add("")

        // An abort while the lines were built resets the state, clears the flag and uploads
        // nothing.
        if (rtControlAbort) {
            // Emergency stop
            resetUploadAndPrintState()
            rtControlAbort = false
            return
        }

        var dataFinalArrayCount = 0
        var uploadTotalDataSize = 0

        // Counts entries and characters; the count includes the two empty entries.
        if (dataFinalArray.size > 0) {
            var i = 0
            do {
                i++
                dataFinalArrayCount++
                uploadTotalDataSize += dataFinalArray[i - 1].length
            } while (i < dataFinalArray.size)
        }

        Log.i("ImageService", "........file size: $dataFinalArrayCount, $uploadTotalDataSize")

        var correTime1 = 0
        // Uploads of up to 8192 characters get a padding block of 128 lines plus two newlines
        // before the data, and 4098 is added to the size announced in the header.
        if (uploadTotalDataSize <= 8192) {
            correTime1 = 128
            uploadTotalDataSize += 4098
        }
        Log.i("ImageService", "DATA_CORRECT_IN_SECTOR_ONE: " + dataFinalArrayCount + ", " + uploadTotalDataSize + ", " + correTime1)

        dataOutUploadLoopComplete = false

        // Energy type 4 for laser mode or image mode 2, otherwise 3; serviceLastPrintStart uses
        // the laser-mode test only.
        var dataEnergyType = 3
        if (Definition.printOutParams.laserMode) {
            dataEnergyType = 4
        }
        if (Definition.printOutParams.imageMode == 2) {
            dataEnergyType = 4
        }

        // Header fields separated by '|': name, total characters, line count, range as
        // minX,maxX,minY,maxY, image mode, speed, power, energy type, dpm, time and minimum power.
        // The range needs the entries written by imageFinalCodeListProcess.
        val dataPrintCode = Definition.printCodeName + "|" +
                uploadTotalDataSize.toString() + "|" +
                dataFinalArrayCount.toString() + "|" +
                df.format(Definition.imageToCodeRangeList[0].x) + "," +
                df.format(Definition.imageToCodeRangeList[1].x) + "," +
                df.format(Definition.imageToCodeRangeList[3].y) + "," +
                df.format(Definition.imageToCodeRangeList[0].y) + "|" +
                Definition.printOutParams.imageMode.toString() + "|" +
                newSpeed.toString() +
                "|" + newLaser.toString() + "|" + dataEnergyType.toString() + "|" +
                Definition.printOutParams.dpm.toString() + "|" +
                Definition.printOutParams.time.toString() + "|" +
                newMinLaser.toString()
        Log.i("ImageService", "........file info: $dataPrintCode")

        cipherMessage.let { cm ->
            val subStr = cm.decodeToReadableMsg(ByteArray(0), 0) + dataPrintCode
            cm.encryptMsgCode(subStr, 1)
        }

        val sdStart = cmdAppVem + "200]" + dataPrintCode
        dataUploadTotalCount = uploadTotalDataSize

        udpSendFinalData(sdStart)

        Definition.uploadTimeStart = (System.currentTimeMillis() and 0xFFFFFFFL).toInt()

        // Wait steps for the header reply, by integer division: 100000 characters give 100000 /
        // 195 / 50 + 120 = 130 steps, about 6.5 s.
        val uploadMaxCount = uploadTotalDataSize / 195 / 50 + 120
        Log.i("ImageService", "upload max count: " + uploadMaxCount + "\n")

        // An upload-ready or upload-success reply releases this wait; a timeout has already set
        // systemState to 0.
        if (!waitForCommandRespond(uploadMaxCount)) {
            return
        }

        Log.i("ImageService", "## Upload start!......." + uploadTotalDataSize)

        Definition.uploadTimeStart = (System.currentTimeMillis() and 0xFFFFFFFL).toInt()
        imageListener!!.onActivityProgressSet(0)

        // From state 3 on, dataSendInControl counts payload characters for the progress bar.
        Definition.systemState = 3
        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)

        var j = 0

        if (correTime1 > 0) {
            var s1 = ""
            var i = 0
            do {
                i++
                s1 += ""
            } while (i < 31)
            s1 += "\n"

            if (correTime1 > 0) {
                var i = 0
                do {
                    i++
                    if (!dataSendInControl(s1, 2)) {
                        resetUploadAndPrintState()
                        return
                    }
                    j += s1.length
                } while (i < correTime1)
            }
            if (!dataSendInControl("\n\n", 2)) {
                resetUploadAndPrintState()
                return
            }
            j += 2
        }

        // All entries but the last are buffered with send 2 and go out as full packets; the last,
        // empty entry is sent with send 1 to force out whatever is still buffered.
        val i1 = dataFinalArray.size - 1
        if (i1 > 0) {
            var i = 0
            do {
                i++
                if (!dataSendInControl(dataFinalArray[i - 1], 2)) {
                    resetUploadAndPrintState()
                    return
                }
                j += dataFinalArray[i - 1].length
            } while (i < i1)
        }

        val last = i1 + 1
        if (!dataSendInControl(dataFinalArray[last - 1], 1)) {
            resetUploadAndPrintState()
            return
        }

        Log.i(
            "ImageService",
            "...........upload complete, total......." + uploadTotalDataSize + ", speed: " + (j + dataFinalArray[last - 1].length)
        )

        // Waits until every packet is acknowledged and the success reply arrived; on failure the
        // state was already reset.
        if (!waitForUploadEnd()) {
            return
        }

        if (uploadSuccessMessage.isNotEmpty()) {
            Log.i(
                "ImageService",
                "...........upload complete, print start!......." + uploadTotalDataSize + ", speed: " + uploadSuccessMessage.toFloat() / 100
            )
            uploadSuccessMessage = ""
        }

        Log.i("ImageService", "...........upload complete, print start!......." + uploadTotalDataSize)

        imageListener!!.onActivityProgressSet(10000)
        // printNewUploadOk makes a later toServicePrintStart print again without uploading;
        // serviceLastPrintStart(false) skips the settings text.
        Definition.printNewUploadOk = true

        resetUploadAndPrintState()
        serviceLastPrintStart(false)
    }

    /**
     * Starts printing what the device holds: state 12, fresh flow-control counters, then command
     * 220, with settings appended when bChangeParas. Speed 1200, laser 80, no laser mode, minimum
     * 0 and time 360 give "1200|800|3|0|360|3000". A reply within 40 steps, about 2 s, counts a
     * repeat and sets state 13.
     */
    private fun serviceLastPrintStart(bChangeParas: Boolean) {
        Definition.systemState = 12
        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)

        resetCommunicationBuffer()
        Thread.sleep(50)

        imageListener!!.onActivityProgressSet(0)

        var dataParas = ""

        if (bChangeParas) {
            // change parameter
            var energy = 3
            if (Definition.printOutParams.laserMode) {
                energy = 4
            }
            dataParas = Definition.printOutParams.speed.toString() + "|" +
                    (Definition.printOutParams.laser * 10) + "|" +
                    energy + "|" +
                    (Definition.printOutParams.minLaser * 10) + "|" +
                    Definition.printOutParams.time + "|3000"
        } else {
            dataParas = ""
        }

        val sdPrint = cmdAppVem + "220]" + dataParas
        udpSendFinalData(sdPrint)

        Log.i("ImageService", "...........print cmd send...." + sdPrint)

        cipherMessage.let {
            it.encryptMsgCode(it.decodeToReadableMsg(ByteArray(0), 0), 1)
        }

        // inPrintStartOk and inPrintStartError both set the wait flag, so either reply lets this
        // method continue to state 13.
        if (!waitForCommandRespond(40)) {
            return
        }

        Definition.printRepeatTime++
        Definition.systemState = 13
        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
    }

    /**
     * Sends command 214 with the formatted minX|maxX|minY|maxY of the coded image while state 16
     * and progress -1 are shown; the wait is 20 steps, and a timeout leaves systemState at 0
     * through waitForCommandRespond.
     */
    private fun serviceNewRangeStart() {
        resetCommunicationBuffer()

        Log.i("ImageService", "dataStreamPrintRangeLoop-->" + Definition.imageToCodeRangeList.size)

        if (Definition.imageToCodeRangeList.size >= 5) {
            Definition.systemState = 16
            imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
            imageListener!!.onActivityProgressSet(-1)

            val dataSymbols = DecimalFormatSymbols().apply {
                decimalSeparator = '.'
            }
            val df = DecimalFormat(".00", dataSymbols)
            val sdPrintRange = cmdAppVem + "214]" +
                    df.format(Definition.imageToCodeRangeList[0].x).toString() + "|" +
                    df.format(Definition.imageToCodeRangeList[1].x).toString() + "|" +
                    df.format(Definition.imageToCodeRangeList[3].y).toString() + "|" +
                    df.format(Definition.imageToCodeRangeList[0].y).toString() + ""
            Log.i("ImageService", "........new range info: $sdPrintRange")

            udpSendFinalData(sdPrintRange)

            if (!waitForCommandRespond(20)) {
                // no respond
            }
        }
    }

    /**
     * Same state and progress as serviceNewRangeStart, then the command built from cmdAppVem and a
     * 50-step wait, about 2.5 s.
     */
    private fun serviceFileRangeStart() {
        resetCommunicationBuffer()

        Definition.systemState = 16
        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        imageListener!!.onActivityProgressSet(-1)

        val sdPrintRange = cmdAppVem + ""
        udpSendFinalData(sdPrintRange)

        if (!waitForCommandRespond(50)) {
            resetUploadAndPrintState()
            Log.i("ImageService", "........wrong range info: " + Definition.systemState)
        }
    }

    //endregion

    //region UDP处理功能

    /**
     *函数:    数据信息输入-信息
     *参数:
    输入     msg：传入的数据
     *返回:    无
     */
    private fun innerFileInfoRequestIn(msg: String) {
        // The flag is set before any check, so a waiting serviceRequestFileInfo returns even when
        // the reply is rejected; rejections answer PrintLastFileError here. At least 12 '|' fields
        // are needed: the name follows the first ']' in field 0, fields 3 and 4 are the size, and
        // fields 5 to 11 mode, speed, power, laser mode, dpm, total time and minimum power.
        dataInWaitForRespondOk = true
        val arrayMsg = msg.split("|")
        Log.i("ImageService", "get file info: " + arrayMsg.size.toString() + ", " + msg)
        if (arrayMsg.size < 12) {
            imageListener!!.onActivityRespond("PrintLastFileError", 12)
            return
        }
        val arrayName = arrayMsg[0].split("]")
        val fileName = if (arrayName.size >= 2) arrayName[1] else ""
        val fileSizeX = arrayMsg[3].toFloat()
        val fileSizeY = arrayMsg[4].toFloat()
        val fileInfoImageMode = arrayMsg[5].toInt()
        val fileInfoSpeed = arrayMsg[6].toInt()
        val fileInfoLaserPower = arrayMsg[7].toInt()
        val fileInfoLaserMode = arrayMsg[8].toInt()
        val fileInfoLaserDPM = arrayMsg[9].toInt()
        val fileInfoTotalTime = arrayMsg[10].toInt()
        val fileInfoMinLaser = arrayMsg[11].toInt()
        Log.i("ImageService", "...file info: $fileInfoImageMode, $fileSizeX, $fileSizeY")
        // Speed must lie in 100..3000 and power in 1..1000; power is stored divided by ten (800
        // becomes 80) and laser mode is on only for value 4.
        if (fileInfoSpeed < 100 || fileInfoSpeed > 3000 || fileInfoLaserPower < 1 || fileInfoLaserPower > 1000) {
            imageListener!!.onActivityRespond("PrintLastFileError", 12)
            return
        }
        Definition.printOutParams.name = fileName
        Definition.printOutParams.size = PointF(fileSizeX, fileSizeY)
        Log.i("ImageService", "get file info: $fileSizeX, $fileSizeY, " + Definition.printOutParams.size + ", " + Definition.printOutParams.size.x + ", " + Definition.printOutParams.size.y)
        Definition.printOutParams.imageMode = fileInfoImageMode
        Definition.printOutParams.speed = fileInfoSpeed
        Definition.printOutParams.laser = fileInfoLaserPower / 10
        Definition.printOutParams.laserMode = fileInfoLaserMode == 4
        Definition.printOutParams.dpm = fileInfoLaserDPM
        Definition.printOutParams.time = fileInfoTotalTime
        Definition.printOutParams.minLaser = fileInfoMinLaser
        dataInWaitForRespondOk = true
        Definition.printReadFileOk = true
        imageListener!!.onActivityRespond("PrintLastFileOK", 12)
    }

    /**
     *
    函数:	等待完全接收数据包
     *
    参数:
    输入	无
     *
    返回:	是否接收完成
     */
    private fun waitForUploadEnd(): Boolean {
        // Polls every 50 ms until the acknowledged packet number equals the number of packets sent
        // and the success reply has set the flag; each round runs dataStreamUpdateRealTimeState,
        // which may send byte 0xb1 and resend a lost packet. After 118 rounds, about 6 s, it
        // resets the state and returns false; the resend list is cleared either way.
        Log.i("ImageService", "......waitForUploadEnd......")
        var counter = 0
        dataInWaitForRespondOk = false
        while (true) {
            Thread.sleep(50)
            if (dataInPackageOkCount == dataOutPackageSendCount && dataInWaitForRespondOk) {
                break
            }
            Log.i("ImageService", "...........dataSendWaitForEnd.........." + dataInPackageOkCount + ", " + dataOutPackageSendCount + ", " + dataOutPackageResendList.size)
            dataStreamUpdateRealTimeState(50)
            if (counter >= 118) {
                dataOutPackageResendList.clear()
                resetUploadAndPrintState()
                return false
            } else if (counter + 1 >= 200) {
                break
            }
            counter++
        }
        dataOutPackageResendList.clear()
        return true
    }

    /**
     *
    函数:	更新实时上传状态
     *
    参数:
    输入	mSec：更新间隔(毫秒)
     *
    返回:	无
     */
    private fun updateRealTimeUploadState(mSec: Int) {
        // Runs at most every mSec ms: upload progress is sent characters over total characters on
        // the 0..10000 scale, 5000 of 20000 giving 2500, and a lost packet may be resent.
        val timeCurr = System.currentTimeMillis()
        if (timeCurr - updateSendTime >= mSec) {
            updateSendTime = timeCurr
            val progress = (dataOutUploadCharSendCount * 10000f / dataUploadTotalCount).toInt()
            assistProcess.assistSetUploadTimeByProgress(progress)
            imageListener!!.onActivityProgressSet(progress)
            dataStreamResendPackage()
        }
    }

    /**
     *
    函数:	发送数据
     *
    参数:
    输入	line：传入的数据
    输入	send：为2时缓存至满包再发送
     *
    返回:	是否成功
     */
    internal fun dataSendInControl(line: String, send: Int): Boolean {
        // Frames text into numbered packets. The first text of a packet gets the tag "<n>" with n
        // = packets sent + 1; with send 2 text is only buffered until the packet reaches 1408
        // characters, with send 1 it goes out at once. From the sixth packet on it waits in
        // dataStreamWaitToSend until fewer than five packets are unacknowledged, the first five
        // being spaced 100 ms apart. A copy goes to the resend list; a failed send returns false
        // with the text still buffered.
        if (rtControlAbort) { return false }
        var lineReal = line
        if (dataOutPackageToSend.isEmpty() && lineReal.isNotEmpty()) {
            dataOutPackageToSend += "<" + (dataOutPackageSendCount + 1) + ">"
        }
        dataOutPackageToSend += lineReal
        lineReal = dataOutPackageToSend
        if (send == 2) {
            if (lineReal.length < 1408) { return true }
        }
        if (dataOutPackageSendCount >= 5) { if (!dataStreamWaitToSend(dataOutPackageSendCount)) { return false } }
        else { Thread.sleep(100) }
        dataOutPackageResendList.add(lineReal)
        //获取上传数据数量
        if (udpSendFinalData(lineReal)) {
            if (Definition.systemState == 3) {
                // Counts only the payload after the tag: "<12>" followed by 1404 characters adds
                // 1404.
                dataOutUploadCharSendCount += lineReal.length - lineReal.indexOf(">") - 1
            }
            dataOutPackageSendCount++
            lineReal = ""
            dataOutPackageToSend = lineReal
            return true
        }
        return false
    }

    /**
     *
    函数:	使用UDP发送数据
     *
    参数:
    输入	line：传入的数据
     *
    返回:	是否发送成功
     */
    internal fun udpSendFinalData(line: String): Boolean {
        // Sends one text datagram to the connected device, returning false without sending while
        // udpConnectOk is false. Text starting with '>' is encrypted and a newline appended if
        // missing; each call uses its own socket, and an IOException is printed and reported as
        // false. The packet length is the character count of the text.
        if (!Definition.udpConnectOk) { return false }
        try {
            var lineReal = line
            if (lineReal.startsWith(">")) {
                lineReal = cipherMessage.encryptMsgCode(lineReal, 1)
            }
            if (!lineReal.endsWith("\n")) {
                lineReal += '\n'
            }
            val ds = DatagramSocket()
            val sendBuf = lineReal.toByteArray()
            val sendLen = lineReal.length
            val sendPacket = DatagramPacket(sendBuf, sendLen, InetAddress.getByName(Definition.connectionInfo.ip), udpPort)
            ds.send(sendPacket)
            ds.close()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     *
    函数:	使用UDP发送数据
     *
    参数:
    输入	data：实时命令字节
     *
    返回:	无
     */
    internal fun dataSendRealTimeCmd(data: Int) {
        // Sends a single byte to the connected IP without checking udpConnectOk; toByte keeps the
        // low 8 bits, so 177 and 0xb1 are the same byte. Errors are printed and dropped.
        try {
            val ds = DatagramSocket()
            val sendBuf = byteArrayOf(data.toByte())
            val sendLen = 1
            val sendPacket = DatagramPacket(sendBuf, sendLen, InetAddress.getByName(Definition.connectionInfo.ip), udpPort)
            ds.send(sendPacket)
            ds.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //endregion

    //region 数据流处理功能
    /**
     *
    函数:	初始化UDP通讯参数
     *
    参数:
    输入	无
     *
    返回:	无
     */
    private fun resetCommunicationBuffer() {
        // Returns every flow-control counter, flag and buffer to its start value, the abort and
        // pause flags included; called before each upload, print and range and by reply handlers
        // that end a job.
        rtControlAbort = false
        rtControlPause = false
        dataStreamProgressBarValue = 0
        dataInPackageOkCount = 0
        dataInCmdOkCount = 0
        dataInCmdErrorCount = 0
        dataInUploadCharOkCount = 0
        dataInWaitForIdleOk = false
        dataOutPackageSendCount = 0
        dataOutUploadCharSendCount = 0
        dataOutPackageToSend = ""
        dataOutPackageResendList.clear()
        for (i in 0 until dataOutPackageSendGroup.size) { dataOutPackageSendGroup[i] = 0 }
        dataResendCounter = 0
        for (i in 0 until dataResendRecorder.size) { dataResendRecorder[i] = 0 }
        dataUploadTotalCount = 0
    }

    /**
     *
    函数:	更新实时状态
     *
    参数:
    输入	mSec：更新间隔(毫秒)
     *
    返回:	无
     */
    private fun dataStreamUpdateRealTimeState(mSec: Int) {
        // Runs at most every mSec ms. Working type 2 sends byte 0xb1 and derives command progress
        // from ok plus error replies minus 2, halved in modes 3 and 4 and capped at the point
        // count, as a percentage of the points: 102 replies in mode 3 with 200 points give 25.
        // Type 3 only sends the byte. Upload progress is then updated and a lost packet may be
        // resent.
        val timeCurr = System.currentTimeMillis()
        if (timeCurr - mainControlStateUpdateTime >= mSec) {
            mainControlStateUpdateTime = timeCurr
            when (Definition.mainControlWorkingType) {
                2 -> {
                    dataSendRealTimeCmd(0xb1)
                    var dataInCmdCount = dataInCmdOkCount + dataInCmdErrorCount - 2
                    if ((Definition.printOutParams.imageMode == 3) || (Definition.printOutParams.imageMode == 4)) { if (dataInCmdCount > 0) { dataInCmdCount /= 2 } }
                    dataInCmdCount = if (dataInCmdCount > Definition.imageToCodePosList.size) { Definition.imageToCodePosList.size } else { dataInCmdCount }
                    val dataInProgress = dataInCmdCount * 100 / Definition.imageToCodePosList.size
                    if (dataInProgress > dataStreamProgressBarValue) {
                        dataStreamProgressBarValue = dataInProgress
                        imageListener!!.onActivityProgressSet(dataStreamProgressBarValue)
                    }
                }
                3 -> {
                    dataSendRealTimeCmd(0xb1)
                }
                else -> {}
            }

            //CALC TIME PROGRESS
            val dataOutupProgress = (dataOutUploadCharSendCount * 10000f / dataUploadTotalCount).toInt()
            if (dataOutupProgress > dataStreamProgressBarValue) {
                dataStreamProgressBarValue = dataOutupProgress
                assistProcess.assistSetUploadTimeByProgress(dataOutupProgress)
                imageListener!!.onActivityProgressSet(dataStreamProgressBarValue)
            }
            dataStreamResendPackage()
        }
    }

    /**
     *
    函数:	重发包
     *
    参数:
    输入	无
     *
    返回:	无
     */
    private fun dataStreamResendPackage() {
        // Loss check on the five UBuf numbers: i0 holds the smallest, i1 the largest and i2 the
        // slot after i0, wrapping from 4 to 0. A loss is assumed when the spread is at least 6,
        // when acknowledgements reached the largest minus 1 while more than one packet beyond them
        // was sent, or when the smallest is more than 1 below its successor. At most one packet is
        // resent per call.
        var i0 = 0//最少包，最旧包
        var i1 = 0//最多包，最新包
        var i = 0
        while (i < 5) {
            if (dataOutPackageSendGroup[i]!! < dataOutPackageSendGroup[i0]!!) { i0 = i }
            if (dataOutPackageSendGroup[i]!! > dataOutPackageSendGroup[i1]!!) { i1 = i }
            i++
        }//遍历找到最多包和最旧包
        var i2 = i0 + 1
        i2 = if (i2 >= 5) i2 - 5 else i2
        val detectDrop = dataOutPackageSendGroup[i1]!! - dataOutPackageSendGroup[i0]!! >= 6
                || (dataInPackageOkCount >= dataOutPackageSendGroup[i1]!! - 1 && dataOutPackageSendCount > dataInPackageOkCount + 1)
                || dataOutPackageSendGroup[i0]!! < dataOutPackageSendGroup[i2]!! - 1
        if (!detectDrop) { return }
        //待重发的包序号
        var groupDrop: Int? = dataOutPackageSendGroup[i0]?.plus(5)
        // The lost number is the smallest plus 5, or i0 + 1 when the smallest is 0. Group [6, 7,
        // 3, 9, 10] has spread 7, so packet 8 is resent; an all-zero group with 3 packets sent and
        // none acknowledged resends packet 1.
        if (dataOutPackageSendGroup[i0] == 0) { groupDrop = i0 + 1 }
        i = 0
        while (i < dataOutPackageResendList.size) {
            val checkString = dataOutPackageResendList[i]
            val matchFrontCode = dataOutPackageResendList[i].indexOf(">")
            // The number sits between the leading '<' and the first '>', so "<8>..." gives 8;
            // entries with other numbers are skipped.
            val dropInfo = checkString.substring(1, matchFrontCode).toInt()
            if (groupDrop == null || dropInfo != groupDrop) { i++; continue }//探测到存在特定段落的丢包
            udpSendFinalData(dataOutPackageResendList[i])
            dataResendRecorder[dataResendCounter] = groupDrop
            dataResendCounter++
            dataResendCounter = if (dataResendCounter >= dataResendRecorder.size) { dataResendRecorder[dataResendRecorder.size - 1]!!; dataResendRecorder[0]!!; dataResendCounter - dataResendRecorder.size } else { dataResendCounter }
            break
        }
    }

    /**
     *
    函数:	检查发送等待
     *
    参数:
    输入	currPackage：当前包序号
     *
    返回:	是否可以继续发送
     */
    private fun dataStreamWaitToSend(currPackage: Int): Boolean {
        // Blocks until currPackage is less than the acknowledged number plus 5: with 7 packets
        // sent it waits for acknowledgement 3. On release it drops the oldest resend copy, so
        // after the first five packets the list holds the five most recent ones. It waits in 100
        // ms steps, handles pause, and sets the abort flag after 30000 steps or when systemState
        // drops to 0.
        var timer = 0
        while (true) {
            if (rtControlPause && !udpWaitInPause()) { return false }
            updateRealTimeUploadState(500)
            if (currPackage < dataInPackageOkCount + 5) {
                if (dataOutPackageResendList.size > 0) { dataOutPackageResendList.removeAt(0) }
                return true
            }
            Thread.sleep(100)
            timer += 1
            if (timer > 30000 || Definition.systemState == 0) {
                rtControlAbort = true
                return false
            } else if (rtControlAbort) {
                return false
            }
        }
    }

    /**
     *函数:    暂停数据输入
     *参数:    参数
    输入    无
     *返回:    是否继续
     */
    private fun udpWaitInPause(): Boolean {
        // Shows state 4 and sends byte 0xb1 every 200 ms until the pause flag clears, then returns
        // true with state 3. An abort, or 18000 rounds (about an hour), ends the pause with false
        // and state 3, the timeout also setting the abort flag.
        Definition.systemState = 4
        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        var counter = 0
        while (rtControlPause) {
            dataSendRealTimeCmd(0xb1)
            Thread.sleep(200)
            counter++
            if (rtControlAbort) {
                rtControlPause = false
                Definition.systemState = 3
                imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
                return false
            }
            if (counter > 18000) {
                rtControlPause = false
                rtControlAbort = true
                Definition.systemState = 3
                imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
                return false
            }
        }//***************等待继续**************//
        Definition.systemState = 3//上传中
        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        return true
    }

    //endregion

    //region 客户端消息处理功能

    /**
     *函数:    上传数据请求处理
     *参数:    参数
    输入    msg：传入的数据
     *返回:    无
     */
    private fun msgProcessGetCommand(msg: String) {
        // Only logs; no reply is sent.
        Log.i("ImageService", "...msgProcessGetCommand: $msg")
    }

    /**
     *函数:    上传数据输入
     *参数:    参数
    输入    msg：传入的数据
     *返回:    无
     */
    private fun msgProcessUploadIn(msg: String) {
        Log.i("ImageService", "#...get upload msg" + ": " + msg)
        // Code parsing as in the other handlers, an empty code counting as 0. Ready and success
        // set the wait flag, and success also keeps the text from index 8 on, logged later as a
        // number; cancel answers UploadCancel, and every other code, inUploadStart and
        // inUploadFail included, answers UploadFail.
        val codeString = msg.substring(4, msg.indexOf(']'))
        val code = if (codeString.isNotEmpty()) { codeString.toInt() } else { 0 }
        if (code == inUploadReady) {
            dataInWaitForRespondOk = true
        } else if (code == inUploadSuccess) {
            dataInWaitForRespondOk = true
            uploadSuccessMessage = msg.substring(8)
        } else if (code == inUploadCancel) {
            imageListener!!.onActivityRespond("UploadCancel", 2)
        } else {
            imageListener!!.onActivityRespond("UploadFail", 2)
        }
    }

    private fun msgProcessControlIn(str: String) {
        Log.i("ImageService", "...Get Control Msg: $str")
        // File info (after parsing), file range ok, new range ok, start ok and start error set the
        // wait flag. Range end or error, print stop and print end reset state and buffers, end
        // also sending 10000; no cover does too and answers PrintNoCover. Hold, inPrintAccHoldOk
        // and resume set states 14, 15 and 13; limit replies send BackUserHome or BackDefaultHome;
        // home and factory-home replies reset the state; quad data is parsed. Other codes are
        // ignored.
        val pcode = str.substring(4, str.indexOf(']')).let{ if(it.isNotEmpty()) it.toInt() else 0 }

        if(pcode == inFileInfoOk) {
            innerFileInfoRequestIn(str)
        } else if(pcode == inRangeFileOk) {
            dataInWaitForRespondOk = true
        } else if(pcode == inRangeFileEnd || pcode == inRangeNewEnd) {
            Log.i("ImageService", "....file range end ok")
            resetUploadAndPrintState()
            resetCommunicationBuffer()
        } else if(pcode == inRangeFileEr || pcode == inRangeNewEr) {
            resetUploadAndPrintState()
            resetCommunicationBuffer()
        } else if(pcode == inRangeNewOk) {
            dataInWaitForRespondOk = true
            Log.i("ImageService", "....get range ok")
        } else if(pcode == inPrintStopOk) {
            dataInWaitForRespondOk = true
            resetCommunicationBuffer()
            rtControlAbort = false
            resetUploadAndPrintState()
        } else if(pcode == inPrintStartOk) {
            dataInWaitForRespondOk = true
            Definition.systemState = 13
        } else if(pcode == inPrintStartError) {
            dataInWaitForRespondOk = true
        } else if(pcode == inPrintHoldOk) {
            Definition.systemState = 14
            imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        } else if(pcode == inPrintAccHoldOk) {
            Definition.systemState = 15
            imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        } else if(pcode == inPrintResumeOk) {
            Definition.systemState = 13
            imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        } else if(pcode == inPrintEndOk) {
            dataInWaitForRespondOk = true
            imageListener!!.onActivityProgressSet(10000)
            resetCommunicationBuffer()
            rtControlAbort = false
            resetUploadAndPrintState()
        } else if(pcode == inPrintNoCover) {
            resetUploadAndPrintState()
            resetCommunicationBuffer()
            imageListener!!.onActivityRespond("PrintNoCover", 17)
        } else if(pcode == inPrintLimitOver) {
            imageListener!!.onActivityRespond("BackUserHome", 17)
        } else if(pcode == inHomeLimitOver) {
            imageListener!!.onActivityRespond("BackDefaultHome", 12)
        } else if(pcode == inHomeStartOk) {
            resetUploadAndPrintState()
        } else if(pcode == inSetFactoryHomeOk) {
            resetUploadAndPrintState()
        } else if(pcode == inSetFactoryQuadData) {
            serviceFactoryQuadDataIn(str)
        }
    }

    private fun msgProcessEspIn(str: String) {
        Log.i("ImageService", "...Get Esp Msg: $str")
        // Same code parsing, for the 100-series replies.
        val pcode = str.substring(4, str.indexOf(']')).let{ if(it.isNotEmpty()) it.toInt() else 0 }

        if(pcode == inEspSetStationOk) {
            Log.i("ImageService", "....get wifi ok")
            if(Definition.connectionInfo.version < 1.4F) {
                imageListener!!.onActivityRespond("WifiOK", 12)

            }  else {
                // The reply carries 100 + the index of the acknowledged settings bit
                val responseValue = str.substring(str.indexOf(']') + 1).let{ if(it.isNotEmpty()) (it.toInt() - 100) else -1 }
                // A reply of 103 gives index 3 and subtracts 8 from espSettingsReceiveCounter;
                // values outside 0..7, including a missing value read as -1, are ignored, and the
                // same index received twice is subtracted twice.
                if(responseValue in 0..7) {
                    Definition.espSettingsReceiveCounter -= (1 shl responseValue)
                }
            }
        } else if(pcode == inEspSetStationError) {
            Log.i("ImageService", "....get wifi fail")
            imageListener!!.onActivityRespond("WifiFail", 12)
        } else if(pcode == inEspSetStationFail) {
            Log.i("ImageService", "....get wifi error")
            imageListener!!.onActivityRespond("WifiError", 12)
        } else if(pcode == inEspGetSettings) {
            Log.i("ImageService","....get esp settings $str")
            val message = str.substring(str.indexOf(']') + 1)
            if(message.isNotEmpty()) {
                val msgs = message.split('|')
                // Eight '|' fields are needed; fields 0 and 4 to 7 are read as numbers, and the
                // log writes asterisks in place of field 3.
                if(msgs.size >= 8) {
                    Definition.espSettingsInfo = EspSettingsItem(
                        msgs[0].toInt(),
                        msgs[1],
                        msgs[2],
                        msgs[3],
                        msgs[4].toInt(),
                        msgs[5].toInt(),
                        msgs[6].toInt(),
                        msgs[7].toInt()
                    )
                    Log.i(
                        "ImageService",
                        "...get esp settings: " +
                                "${Definition.espSettingsInfo.status}, ${Definition.espSettingsInfo.ip}, " +
                                "${Definition.espSettingsInfo.ssid}, ******, " +
                                "${Definition.espSettingsInfo.mode}, ${Definition.espSettingsInfo.channel}, " +
                                "${Definition.espSettingsInfo.maxconn}, ${Definition.espSettingsInfo.reason}"
                    )
                }
            }
        }  else if(pcode == inEspHandshakeRespond) {
            dataInWaitForRespondOk = true
        }  else if(pcode == inEspOtaOk) {
            // "Write|n" shows n percent as n * 100 on the 0..10000 progress scale; "StartOk|n" and
            // the restart notice are only logged.
            val message = str.substring(str.indexOf(']') + 1)
            val msgs = message.split('|')
            if(msgs.isNotEmpty()) {
                if(msgs[0] == "PrepareRestart") {
                    Log.i("ImageService", ".....ota completed!......")
                } else if(msgs.size == 2) {
                    if(msgs[0] == "Write") {
                        val currentProgress = msgs[1].toInt()
                        Log.i("ImageService","get progress $currentProgress")
                        Definition.otaProgressPercent = currentProgress
                        imageListener!!.onActivityProgressSet(Definition.otaProgressPercent * 100)
                    } else if(msgs[0] == "StartOk") {
                        Log.i("ImageService", "get total ${msgs[1].toInt()}")
                    }
                }
            }
        }

    }

    // Matches the text between ':' and ']' against the decoded control replies
    @Throws(RemoteException::class)
    private fun msgProcessControlHandle(str: String) {
        // Branches are tested in order, so the first match wins; matches set the wait flag, move
        // systemState or end the job much as msgProcessControlIn does for numeric codes.
        Log.i("ImageService", "...Get Control Msg: $str")
        val msg = str.substring(str.indexOf(':') + 1, str.indexOf(']'))
        if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
            resetCommunicationBuffer()
            rtControlAbort = false
            resetUploadAndPrintState()
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
            Definition.systemState = 13
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            Definition.systemState = 14
            imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            Definition.systemState = 15
            imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            Definition.systemState = 13
            imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
            imageListener!!.onActivityProgressSet(10000)
            resetCommunicationBuffer()
            rtControlAbort = false
            resetUploadAndPrintState()
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            Log.i("ImageService", "....get file info..." + str)
            innerFileInfoRequestIn(str)
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            resetUploadAndPrintState()
            resetCommunicationBuffer()
            imageListener!!.onActivityRespond("PrintNoCover", 17)
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
            Log.i("ImageService", "....get range ok")
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            resetUploadAndPrintState()
            resetCommunicationBuffer()
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            Log.i("ImageService", "....file range end ok")
            resetUploadAndPrintState()
            resetCommunicationBuffer()
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            imageListener!!.onActivityRespond("BackUserHome", 17)
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            imageListener!!.onActivityRespond("BackDefaultHome", 12)
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            resetUploadAndPrintState()
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            Log.i("ImageService", "....get wifi ok")
            imageListener!!.onActivityRespond("WifiOK", 12)
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            Log.i("ImageService", "....get wifi fail")
            imageListener!!.onActivityRespond("WifiFail", 12)
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            Log.i("ImageService", "....get wifi error")
            imageListener!!.onActivityRespond("WifiError", 12)
        } else if(msg == cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) {
            resetUploadAndPrintState()
        }
    }

    // Parses a status report of the form "<State|Key:value|...>".
    private fun msgProcessUpdateStatus(msg: String) {
        // The first field is kept as the device state name and later fields are recognised by
        // their prefix; substring(5) skips a four-letter key and its separator. UBuf "3,4,5,6,7,8"
        // stores group numbers 3 to 7 and acknowledged packet 7.
        val m = msg.indexOf('>')
        val data = msg.substring(1, m)
        val sp = data.split("|")
        if (sp.isEmpty()) {
            return
        }
        dataInLastSystemState = sp[0]
        for (i in 0 until sp.size) {
            if (sp[i].startsWith("UBuf")) {
                val value = sp[i].substring(5)
                if (value.isNotEmpty()) {
                    val s = value.split(",")
                    if (s.size < 6) {
                        continue
                    }
                    for (ii in 0 until 5) {
                        dataOutPackageSendGroup[ii] = s[ii].toInt()
                    }
                    dataInPackageOkCount = s[5].toInt() - 1
                }
            } else if (sp[i].startsWith("MPos")) {
                // An empty axis value stores -100000.0 in place of a position.
                val value = sp[i].substring(5)
                if (value.isNotEmpty()) {
                    val s = value.split(",")
                    if (s.size < 3) {
                        continue
                    }
                    for (ii in 0 until 3) {
                        if (s[ii].isNotEmpty()) {
                            dataInMPos[ii] = s[ii].toDouble()
                        } else {
                            dataInMPos[ii] = -100000.0
                        }
                    }
                }
            } else if (sp[i].startsWith("WPos")) {
                val value = sp[i].substring(5)
                if (value.isNotEmpty()) {
                    val s = value.split(",")
                    if (s.size < 3) {
                        continue
                    }
                    for (ii in 0 until 3) {
                        dataInWPos[ii] = s[ii].toDouble()
                    }
                }
            } else if (sp[i].startsWith("")) {
                // Reads three comma-separated offsets into dataInWcoDifference; fewer than three
                // values leave them unchanged.
                val value = sp[i].substring(5)
                if (value.isNotEmpty()) {
                    val s = value.split(",")
                    if (s.size < 3) {
                        continue
                    }
                    for (ii in 0 until 3) {
                        dataInWcoDifference[ii] = s[ii].toDouble()
                    }
                }
            } else if (sp[i].startsWith("")) {
                val value = sp[i].substring(4)
                if (value.isNotEmpty()) {
                    imageListener!!.onActivityProgressSet(value.toInt())
                }
            } else if (sp[i].startsWith("")) {
                // Exactly two values are required; run and total time are formatted by
                // assistTimeFormatter and the remaining time is their difference.
                val value = sp[i].substring(4)
                if (value.isNotEmpty()) {
                    val s = value.split(',')
                    if (s.size!= 2) {
                        continue
                    }
                    val runTime = s[0].toInt()
                    val totalTime = s[1].toInt()
                    Definition.msgRunTime = assistProcess.assistTimeFormatter(runTime)
                    Definition.msgTotalTime = assistProcess.assistTimeFormatter(totalTime)
                    Definition.msgRemainTime = assistProcess.assistTimeFormatter(totalTime - runTime)
                }
            }else if (sp[i].startsWith("")) {
                val value = sp[i].substring(4)
                if (value.isNotEmpty()) {
                    // Used once after a connection or a return to the foreground: the device's
                    // state text sets systemState, the home page and the code type, and both views
                    // are refreshed; later reports skip this until connectedStatusSync is set
                    // again. Upload text maps to 4 for a hold and 3 otherwise, range text to 16.
                    if (Definition.connectedStatusSync) {
                        Definition.connectedStatusSync = false
                        if (value.startsWith("Idle")) {
                            Definition.systemState = 0
                        } else if (value.startsWith("Upload")) {
                            Definition.homeViewPage = 6
                            Definition.printCodeType = 2
                            Definition.systemState = if (value.startsWith("Upload:Run")) {
                                3
                            } else if (value.startsWith("Upload:Hold")) {
                                4
                            } else {
                                3
                            }
                        } else if (value.startsWith("")) {
                            Definition.homeViewPage = 6
                            Definition.printCodeType = 1
                            Definition.printReadFileOk = false
                            Definition.systemState = if (value.startsWith("")) {
                                13
                            } else if (value.startsWith("")) {
                                14
                            } else if (value.startsWith("Prt:FallenHold")) {
                                15
                            } else {
                                13
                            }
                        } else if (value.startsWith("Range")) {
                            Definition.homeViewPage = 6
                            Definition.systemState = 16
                            Definition.printCodeType = 1
                            Definition.printReadFileOk = false
                        } else if (value.startsWith("Home")) {

                        } else if (value.startsWith("Check")) {

                        } else if (value.startsWith("Error")) {

                        }
                        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
                        imageListener!!.onActivityRespond("ViewHomeUpdate", 12)
                    }
                }
            } else if (sp[i].startsWith("")) {
                val value = sp[i].substring(4)
                if (value.isNotEmpty()) {
                    val sw = value.toInt()
                    // Bit 0 clear gives cover state 0; bit 0 set gives 3 when bit 1 is also set
                    // and 1 otherwise, so 3 gives 3, 1 gives 1 and 2 gives 0. The view is
                    // refreshed only on change.
                    if (sw and 1 == 0) {
                        if (Definition.safetyCoverState != 0) {
                            Definition.safetyCoverState = 0
                            imageListener!!.onActivityRespond("ViewHomeUpdate", 12)
                        }
                    } else {
                        if (sw and 2 > 0) {
                            if (Definition.safetyCoverState != 3) {
                                Definition.safetyCoverState = 3
                                imageListener!!.onActivityRespond("ViewHomeUpdate", 12)
                            }
                        } else {
                            if (Definition.safetyCoverState != 1) {
                                Definition.safetyCoverState = 1
                                imageListener!!.onActivityRespond("ViewHomeUpdate", 12)
                            }
                        }
                    }
                }
            } else if (sp[i].startsWith("Dir")) {
                val value = sp[i].substring(4)
                if (value.isNotEmpty()) {
                    val sw = value.toInt()
                    if (sw != Definition.imageDirState) {
                        Definition.imageDirState = sw
                        imageListener!!.onActivityRespond("ViewHomeUpdate", 12)
                    }
                }
            }
        }

        // Derive the missing position from the reported one and the work coordinate offset.
        if (!data.contains("MPos") || data.contains("WPos")) {
            // Only MPos reported: WPos = MPos - offset, so MPos 10 with offset 2 gives WPos 8;
            // only WPos reported: MPos = WPos + offset; both or neither: left unchanged.
            if (!data.contains("WPos") || data.contains("MPos")) {
            } else {
                for (i in 0..2) {
                    dataInMPos[i] = dataInWPos[i] + dataInWcoDifference[i]
                }
            }
        } else {
            for (i in 0..2) {
                dataInWPos[i] = dataInMPos[i] - dataInWcoDifference[i]
            }
        }
        // Working types 2 and 3 receive the x and y work position after every report.
        if (Definition.mainControlWorkingType == 2 || Definition.mainControlWorkingType == 3) {
            imageListener!!.onMachineStateUpdate("state", dataInWPos[0].toFloat(), dataInWPos[1].toFloat(), "")
        }
    }

    /**
     * Ends the connection when the text between the first ':' and the first ']' starts with the
     * decoded end marker.
     */
    private fun msgProcessEndHandle(msg: String) {
        val value = msg.substring(msg.indexOf(':') + 1, msg.indexOf(']'))
        val head = cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)
        if (value.startsWith(head)) {
            serviceConnectStopByDeviceMsg()
        }
    }
    /**
     * Entry point for every datagram from the connected device. '>'-prefixed text is decrypted and
     * all spaces removed; bracketed messages go to the handler whose decoded marker they contain,
     * first match winning, '<'-prefixed reports to msgProcessUpdateStatus and '$'-prefixed
     * settings to imageProcessClass. Other text is dropped.
     */
    private fun innerUdpReceived(data: String) {
        if (mainControlShutdown) {
            return
        }
        var value = data
        if (value.startsWith(">")) {
            value = cipherMessage.decryptMsgCode(value.replace("\n", ""), 1)
        }
        value = value.replace(" ", "")
        if (value.startsWith("[") && value.contains("]")) {
            when {
                value.contains(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) -> {
                    msgProcessUploadIn(value)
                }
                value.contains(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) -> {
                    msgProcessControlIn(value)
                }
                value.contains(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) -> {
                    imageProcessClass.msgProcessWifiSettings(value)
                }
                value.contains(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) -> {
                    msgProcessEspIn(value)
                }
                value.contains(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) -> {
                    msgProcessEndHandle(value)
                }
                value.contains(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)) -> {
                    val sp = value.replace("[", "").replace("]", "").split("|")
                    if (sp.size < 3) {
                        return
                    }
                    // Field 2 above 0 becomes the trigger mode and anything else 0, so 3 stays 3
                    // and -1 becomes 0; field 1 is stored as the MAC before
                    // databaseSqlBlackMacTriggeredReport runs.
                    Definition.connectionInfo.triggermode = if (sp[2].toInt() > 0) {
                        sp[2].toInt()
                    } else {
                        0
                    }
                    Definition.connectionInfo.mac = sp[1]
                    databaseSql.databaseSqlBlackMacTriggeredReport()
                }
                value.contains("") -> {
                    msgProcessGetCommand(value)
                }
            }
        } else if (value.startsWith("<") && value.contains(">")) {
            msgProcessUpdateStatus(value)
        } else if (value.startsWith("$")) {
            imageProcessClass.msgProcessUpdateSettings(value)
        }
    }

    private fun innerUdpRequestStart222() {

    }

    private fun innerOtaOkIn(data: String) {

    }
}
