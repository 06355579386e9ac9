package cn.ixsavex.larkm1

import android.graphics.PointF
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

//region 参数设置

private var dataOutPackageToSend = ""
private lateinit var dataOutPackageSendGroup: Array<Int?>
private lateinit var dataOutPackageResendList: ArrayList<String>
private lateinit var uploadSuccessMessage: String
private var mainControlStateUpdateTime: Long = 0

private lateinit var dataResendRecorder: Array<Int?>
private var dataResendCounter: Int = 0

//数据输入处理器
internal var imageListener: ImageCallbackListener? = null

private val assistProcess: AssistProcess
private val cipherMessage: CipherMessage
private var updateSendTime: Long = 0

//控制类
private var dataStreamProgressBarValue: Int = 0
private var dataInPackageOkCount: Int = 0
private var dataInCmdOkCount: Int = 0
private var dataInCmdErrorCount: Int = 0
private var dataInUploadCharOkCount: Int = 0
private var dataInWaitForIdleOk: Boolean = false
private var dataInWaitForRespondOk: Boolean = false
private var dataUploadTotalCount: Int = 0
private var dataOutPackageSendCount: Int = 0
private var dataOutUploadCharSendCount: Int = 0

//UDP交换
private val udpPort: Int

private val inUploadReady: Int
private val inUploadSuccess: Int
private val inUploadCancel: Int

//实时控制
internal var rtControlPause: Boolean = false
internal var rtControlAbort: Boolean = false

//endregion

//region UDP处理功能

/**
 *函数:    数据信息输入-信息
 *参数:
输入     msg：传入的数据
 *返回:    无
 */
private fun innerFileInfoRequestIn(msg: String) {
    dataInWaitForRespondOk = true
    val arrayMsg = msg.split("|")
    Log.i("ImageService", "get file info: " + arrayMsg.size.toString() + ", " + msg)
    // Twelve fields are needed; a field that is present but not numeric throws from toFloat or
    // toInt.
    if (arrayMsg.size < 12) {
        imageListener!!.onActivityRespond("PrintLastFileError", 12)
        return
    }
    val arrayName = arrayMsg[0].split("]")
    // The name is the text after the first "]" in field 0, or empty when there is no "]".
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
    if (fileInfoSpeed < 100 || fileInfoSpeed > 3000 || fileInfoLaserPower < 1 || fileInfoLaserPower > 1000) {
        imageListener!!.onActivityRespond("PrintLastFileError", 12)
        return
    }
    Definition.printOutParams.name = fileName
    Definition.printOutParams.size = PointF(fileSizeX, fileSizeY)
    Log.i("ImageService", "get file info: $fileSizeX, $fileSizeY, " + Definition.printOutParams.size + ", " + Definition.printOutParams.size.x + ", " + Definition.printOutParams.size.y)
    Definition.printOutParams.imageMode = fileInfoImageMode
    Definition.printOutParams.speed = fileInfoSpeed
    // Stored as a tenth of the received power; for example, 455 becomes 45.
    Definition.printOutParams.laser = fileInfoLaserPower / 10
    // True only when the laser mode field is 4.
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
    Log.i("ImageService", "......waitForUploadEnd......")
    var counter = 0
    dataInWaitForRespondOk = false
    while (true) {
        Thread.sleep(50)
        // Done only when every sent packet is acknowledged and a reply has arrived after the flag
        // was cleared above.
        if (dataInPackageOkCount == dataOutPackageSendCount && dataInWaitForRespondOk) {
            break
        }
        Log.i("ImageService", "...........dataSendWaitForEnd.........." + dataInPackageOkCount + ", " + dataOutPackageSendCount + ", " + dataOutPackageResendList.size)
        dataStreamUpdateRealTimeState(50)
        // Gives up after 118 polls of 50 ms, about 5.9 s, clearing the resend list and the upload
        // and print state.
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
    val timeCurr = System.currentTimeMillis()
    if (timeCurr - updateSendTime >= mSec) {
        updateSendTime = timeCurr
        // Progress is in hundredths of a percent; for example, 500 of 2000 characters gives 2500.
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
    if (rtControlAbort) { return false }
    var lineReal = line
    if (dataOutPackageToSend.isEmpty() && lineReal.isNotEmpty()) {
        // Each package starts with a "<n>" header, where n is the number it will carry once sent,
        // so the first package is "<1>".
        dataOutPackageToSend += "<" + (dataOutPackageSendCount + 1) + ">"
    }
    dataOutPackageToSend += lineReal
    lineReal = dataOutPackageToSend
    if (send == 2) {
        // With send equal to 2, text is only buffered until the package reaches 1408 characters.
        if (lineReal.length < 1408) { return true }
    }
    // At most 5 packages may be unacknowledged; the first 5 are only spaced 100 ms apart.
    if (dataOutPackageSendCount >= 5) { if (!dataStreamWaitToSend(dataOutPackageSendCount)) { return false } }
    else { Thread.sleep(100) }
    // The copy is kept before sending so a lost package can be resent by its number.
    dataOutPackageResendList.add(lineReal)
    //获取上传数据数量
    if (udpSendFinalData(lineReal)) {
        if (Definition.systemState == 3) {
            // Counts only the payload after the header; for example, "<3>abc" adds 6 - 2 - 1 = 3.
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
    if (!Definition.udpConnectOk) { return false }
    try {
        var lineReal = line
        // Only text starting with ">" is encrypted before sending.
        if (lineReal.startsWith(">")) {
            lineReal = cipherMessage.encryptMsgCode(lineReal, 1)
        }
        // Every datagram ends with a newline.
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
    val timeCurr = System.currentTimeMillis()
    if (timeCurr - mainControlStateUpdateTime >= mSec) {
        mainControlStateUpdateTime = timeCurr
        when (Definition.mainControlWorkingType) {
            2 -> {
                dataSendRealTimeCmd(0xb1)
                // Two command replies are left out of the count, and image modes 3 and 4 count two
                // replies per position.
                var dataInCmdCount = dataInCmdOkCount + dataInCmdErrorCount - 2
                if ((Definition.printOutParams.imageMode == 3) || (Definition.printOutParams.imageMode == 4)) { if (dataInCmdCount > 0) { dataInCmdCount /= 2 } }
                dataInCmdCount = if (dataInCmdCount > Definition.imageToCodePosList.size) { Definition.imageToCodePosList.size } else { dataInCmdCount }
                // Clamped above, so this stays between 0 and 100 while the count is not negative.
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
    // A drop is assumed when the newest and oldest slots are 6 or more apart, when
    // acknowledgements reach the newest minus one while more than one sent packet is still
    // unacknowledged, or when the slot after the oldest is more than one number ahead of it.
    val detectDrop = dataOutPackageSendGroup[i1]!! - dataOutPackageSendGroup[i0]!! >= 6
            || (dataInPackageOkCount >= dataOutPackageSendGroup[i1]!! - 1 && dataOutPackageSendCount > dataInPackageOkCount + 1)
            || dataOutPackageSendGroup[i0]!! < dataOutPackageSendGroup[i2]!! - 1
    if (!detectDrop) { return }
    //待重发的包序号
    var groupDrop: Int? = dataOutPackageSendGroup[i0]?.plus(5)
    // A slot still at 0 has seen nothing yet, so its first packet, slot index plus 1, is the one
    // to resend.
    if (dataOutPackageSendGroup[i0] == 0) { groupDrop = i0 + 1 }
    i = 0
    while (i < dataOutPackageResendList.size) {
        val checkString = dataOutPackageResendList[i]
        val matchFrontCode = dataOutPackageResendList[i].indexOf(">")
        // Reads the sequence number between the leading "<" and the first ">", as written by
        // dataSendInControl; an entry without that header throws here.
        val dropInfo = checkString.substring(1, matchFrontCode).toInt()
        // At most one packet is resent per call, the first stored copy whose number matches.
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
    var timer = 0
    while (true) {
        if (rtControlPause && !udpWaitInPause()) { return false }
        updateRealTimeUploadState(500)
        // The window opens once the current package is less than 5 ahead of the acknowledged
        // count.
        if (currPackage < dataInPackageOkCount + 5) {
            if (dataOutPackageResendList.size > 0) { dataOutPackageResendList.removeAt(0) }
            return true
        }
        Thread.sleep(100)
        timer += 1
        // 30000 waits of 100 ms is about 50 minutes; a system state of 0 also aborts the upload.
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
    Definition.systemState = 4
    imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
    var counter = 0
    // While paused, the 0xb1 byte keeps being sent every 200 ms; 18000 rounds, about 60 minutes,
    // end the pause as an abort.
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
    // The code lies from index 4 up to the first "]"; a "]" before index 4 or a missing one
    // throws.
    val codeString = msg.substring(4, msg.indexOf(']'))
    // An empty code is read as 0.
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
//endregion
