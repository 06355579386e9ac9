package cn.ixsavex.larkm1

import android.util.Log
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

// Print-start, last-print, range-start and file-range-start flows: they build the
// upload lines, send them and wait for the printer's replies.
class ImageAidlBinder internal constructor(
    private val mainService: ImageService
) : ImageAidlInterface.Stub() {

    private var dataOutUploadLoopComplete = false
    private var dataUploadTotalCount = 0
    internal val cmdAppVem: String
    private var dataOutUploadCharSendCount = 0
    private var dataInWaitForRespondOk = false
    internal var rtControlAbort = false
    var uploadSuccessMessage: String = ""

    private val cipherMessage: CipherMessage
    private val imageProcessClass: ImageProcessClass

    internal var imageListener: ImageCallbackListener? = null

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

    private fun serviceNewPrintStart() {
        dataSendRealTimeCmd(189)
        Thread.sleep(1000)

        Definition.systemState = 2
        Definition.msgRunTime = ""
        Definition.msgTotalTime = ""
        Definition.msgRemainTime = ""
        Definition.uploadTimeStart = (System.currentTimeMillis() and 0xFFFFFFFL).toInt()

        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)

        resetCommunicationBuffer()

        var newSpeed = Definition.printOutParams.speed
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
        val df = DecimalFormat(".00", dataSymbols)

        dataFinalArray.clear()
        dataOutUploadCharSendCount = 0

        if (Definition.printOutParams.imageMode == 4 || Definition.printOutParams.imageMode == 3) {
            DecimalFormat("0.000")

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

        if (rtControlAbort) {
            // Emergency stop
            resetUploadAndPrintState()
            rtControlAbort = false
            return
        }

        var dataFinalArrayCount = 0
        var uploadTotalDataSize = 0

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
        if (uploadTotalDataSize <= 8192) {
            correTime1 = 128
            uploadTotalDataSize += 4098
        }
        Log.i("ImageService", "DATA_CORRECT_IN_SECTOR_ONE: " + dataFinalArrayCount + ", " + uploadTotalDataSize + ", " + correTime1)

        dataOutUploadLoopComplete = false

        var dataEnergyType = 3
        if (Definition.printOutParams.laserMode) {
            dataEnergyType = 4
        }
        if (Definition.printOutParams.imageMode == 2) {
            dataEnergyType = 4
        }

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
            val subStr = cm.decodeToReadableMsg_rto03Yo(ByteArray(0), 0) + dataPrintCode
            cm.encryptMsgCode(subStr, 1)
        }

        val sdStart = cmdAppVem + "200]" + dataPrintCode
        dataUploadTotalCount = uploadTotalDataSize

        udpSendFinalData(sdStart)

        Definition.uploadTimeStart = (System.currentTimeMillis() and 0xFFFFFFFL).toInt()

        val uploadMaxCount = uploadTotalDataSize / 195 / 50 + 120
        Log.i("ImageService", "upload max count: " + uploadMaxCount + "\n")

        if (!waitForCommandRespond(uploadMaxCount)) {
            return
        }

        Log.i("ImageService", "## Upload start!......." + uploadTotalDataSize)

        Definition.uploadTimeStart = (System.currentTimeMillis() and 0xFFFFFFFL).toInt()
        imageListener!!.onActivityProgressSet(0)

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
        Definition.printNewUploadOk = true

        resetUploadAndPrintState()
        serviceLastPrintStart(false)
    }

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
            it.encryptMsgCode(it.decodeToReadableMsg_rto03Yo(ByteArray(0), 0), 1)
        }

        if (!waitForCommandRespond(40)) {
            return
        }

        Definition.printRepeatTime++
        Definition.systemState = 13
        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
    }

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

}
