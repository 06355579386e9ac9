package cn.ixsavex.larkm1

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.File
import java.util.ArrayList

import org.opencv.android.Utils

class ImageAidlBinder(private val imageService: ImageService) : ImageAidlInterface.Stub() {

    private val imageProcessClass = ImageProcessClass()

    private val assistProcess = AssistProcess()

    private var codeStreamListSize = 0
    private var dataInCmdErrorCount = 0
    private var dataInCmdOkCount = 0
    private var dataInPackageOkCount = 0
    private var dataInUploadCharOkCount = 0
    private var dataInWaitForIdleOk = false
    private var dataInWaitForRespondOk = false
    private var dataOutPackageSendCount = 0
    private var dataOutUploadCharSendCount = 0
    private var dataOutUploadLoopComplete = false
    private var dataResendCounter = 0
    private var dataStreamProgressBarValue = 0
    private var dataUploadTotalCount = 0
    private var innerUdpBroadcastOn = false
    internal var innerUdpReceiveBindOn = false
    private var mainControlShutdown = false
    private var mainControlStateUpdateTime: Long = 0
    internal var rtControlAbort = false
    internal var rtControlPause = false
    private var udpReceiveCounter = 0
    private var updateSendTime: Long = 0

    private var databaseSql = DatabaseSql()
    internal var sqlProces = SqlProcess()
    private val udpPort = 33696
    private val cipherMessage = CipherMessage()
    internal val cmdAppVem: String = cipherMessage.decodeToReadableMsg(
            ubyteArrayOf(44u, 55u, 146u, 35u, 44u, 122u, 74u, 90u, 110u, 249u, 77u, 31u), 0)
    internal var lastConnectedMac = ""
    private var dataInLastSystemState = ""
    private var dataInWPos = arrayOf(0.0, 0.0, 0.0)
    private var dataInMPos = arrayOf(0.0, 0.0, 0.0)
    private var dataInWcoDifference = arrayOf(0.0, 0.0, 0.0)
    private var dataOutPackageToSend = ""
    private var dataOutPackageSendGroup = arrayOfNulls<Int>(5)
    private var dataOutPackageResendList = ArrayList<String>()
    private var codeStreamSpeed = 100
    private var codeStreamMaxSpindle = 10
    private var codeStreamPointTime = 1
    private var uploadSuccessMessage = ""
    private var dataResendRecorder = arrayOf(0, 0, 0, 0, 0)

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
    private val inEspSetStationOk = 100
    private val inEspSetStationError = 101
    private val inEspSetStationFail = 102
    private val inEspGetSettings = 103
    private val inEspHandshakeRespond = 106
    private val inEspOtaOk = 112
    private val inEspOtaError = 113

    internal var imageListener:ImageCallbackListener? = null
    /**
     * Only one listener is held, and each call replaces the previous one.
     */
    override fun registerListener(listener: ImageCallbackListener) {
        imageListener = listener
    }

    override fun imageServiceImageInput(filePathIn: String, filePathOut: String, filePathMid: String) {

        // Work runs on a new thread, so listener callbacks arrive off the main thread. A listener
        // must already be registered, or the !! throws.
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
        object : Thread() {
            override fun run() {
                try {
                    // Mode 5 fills imageContoursList as a side effect, which the later mode-5 code
                    // generation depends on.
                    when (Definition.printOutParams.imageMode) {
                        5 -> imageConvertContours(filePathIn, filePathOut)
                        1 -> imageConvertBinary(filePathIn, filePathOut)
                        else -> imageConvertGray(filePathIn, filePathOut)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    //显示图像转换为灰度图
    internal fun imageConvertGray(fileIn: String, fileOut: String) {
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
        // Ratio of the pixel count to 1500*1500, and each side is divided by this same ratio. A
        // 3000x2000 photo gives 6000000/2250000 = 2.667, so it is scaled to 1125x750. Images at or
        // under 2250000 pixels keep their size.
        val  scaleRate = tempPixel / maxInputSize / maxInputSize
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

        val resMat = imageCvFindContours(imageProcessClass.imageCvFilter(srcMat), 1)


        // Sized from resMat, which includes the padding border, so the preview is 2 px wider and
        // taller than the scaled input.
        var outputBitmap =  Bitmap.createBitmap(resMat.width(), resMat.height(), Bitmap.Config.RGB_565)
        //遍历Mat数据给Bitmap 以RGB565格式转换为Bitmap
        Utils.matToBitmap(resMat, outputBitmap)
        //灰度值反转(确保原始图成黑底白字)
        return imageProcessClass.imageColorReverse(outputBitmap)
    }

    //求轮廓
    private var imageContoursList: ArrayList<org.opencv.core.MatOfPoint2f> = ArrayList<org.opencv.core.MatOfPoint2f>()

    private fun imageCvFindContours(
            matIn: org.opencv.core.Mat,
            roundBoarder: Int):org.opencv.core.Mat {

        // The list is a member kept between calls because imageToCodeContours reads it later.
        // Clearing it stops old contours from mixing with new ones.
        imageContoursList.clear();
        //-------------求轮廓等处理-----------------
        val binary = org.opencv.core.Mat()
        val paddingSrc = org.opencv.core.Mat()

        // Pixels above 100 become 255 and the rest 0, giving findContours a two-level image.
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
        val hierarchy = org.opencv.core.Mat()
        val org_counters: ArrayList<org.opencv.core.MatOfPoint> = java.util.ArrayList()

        org.opencv.imgproc.Imgproc.findContours(
                paddingSrc,
                org_counters,
                hierarchy,
                org.opencv.imgproc.Imgproc.RETR_TREE,
                org.opencv.imgproc.Imgproc.CHAIN_APPROX_NONE
        )

        //轮廓点序列 CV_32S 数据
        var ind = org.opencv.core.Mat()
        // Only contours with area over 2 px are smoothed and kept for code generation. The
        // hierarchy rows are collected for the kept ones alone.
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

        val outBitmap = ind.clone()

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
            // The preview draws every raw contour, including the small ones that were dropped. It
            // can show more than the code generation will use.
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
        org_counters.clear()
        return result
    }


    override fun imageServiceImageToCode(filePath: String) {
        object : Thread() {
            override fun run() {
                try {
                    // Modes 1 to 4 share the point-line path. Mode 5 needs a prior contour
                    // conversion, and any other mode produces nothing.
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

        android.util.Log.i("ImageService", "..........    start to code..........." + imageContoursList.size)
        // Relies on imageContoursList filled by an earlier contour conversion. If it is empty,
        // this returns without clearing the shared lists or calling back.
        if (imageContoursList.size == 0) {
            return
        }

        // The shared lists are cleared here so a new run does not append to the previous one.
        Definition.imageToCodePosList.clear()
        Definition.imageToCodeRangeList.clear()

        val bitmap = BitmapFactory.decodeFile(filePathOut)

        //加工的距离范围
        val PrintY = Definition.printOutParams.size.y

        val pixsY =  bitmap.height

        //按照Y方向长度确定分辨率
        val result =  PrintY.toDouble() / pixsY.toDouble()  //分辨率

        //---------------- 距离小于0.4mm的点舍去，防止太近 ---------
        val distMirror = 0.4
        // Squared minimum spacing in pixels, so point spacing can be checked without a square
        // root. With a 100 mm print height over 500 px, result is 0.2 mm/px, the spacing is 2 px
        // and this is 4.
        val distMirrorQuad = distMirror * distMirror / (result * result)   //做一个平方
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
                if (tempTime - timeStamp > 50) {
                    //获取当前进度
                    progress = (jj + 1 + (ii + 1) * array.size).toDouble() * 100 / (imageContoursList.size * array.size)
                    // The bar only moves forward, and calls are throttled to one per 50 ms.
                    // Because timeStamp starts at 0, the first point always reports.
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
                    Definition.imageToCodePosList.add(
                        ImageToCodeItem(dataX.toFloat(), dataY.toFloat(), 255.toShort())
                    )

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
                        // Skipped points leave lastArrayX/Y unchanged, so spacing is measured from
                        // the last kept point. A run of tiny steps is still emitted once it drifts
                        // 0.4 mm away.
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


}
