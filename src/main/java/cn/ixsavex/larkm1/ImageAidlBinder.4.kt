package cn.ixsavex.larkm1

import android.util.Log
import java.io.IOException
import java.util.Calendar

class ImageAidlBinder : ImageAidlInterface.Stub() {

    var imageListener: ImageCallbackListener? = null
    private var innerUdpBroadcastOn = false
    var innerUdpReceiveBindOn = false
    lateinit var sqlProces: SqlProcess

    var lastConnectedMac: String? = null

    private val assistProcess: AssistProcess = AssistProcess()
    private val cipherMessage: CipherMessage = CipherMessage()
    private var udpReceiveCounter = 0

    internal val cmdAppVem: String


    private fun udpGetNewConnectionMsg(oldGet: String, receivedIp: String) {
        innerUdpBroadcastOn = false

        var getCmd = oldGet.replace("\n", "")
        getCmd = cipherMessage.decryptMsgCode(getCmd, 1)

        Log.i("ImageService", "get udpGetNewConnectionMsg $oldGet, $getCmd")

        if (getCmd.contains(cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(),0))) {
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

        } else if (getCmd.contains(cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(),0))) {

        } else if (getCmd.contains(cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(),0))) {

        } else if (getCmd.contains(cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(),0))) {
            Log.i("ImageService", "...new conncet: $getCmd")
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

            resetCommunicationBuffer()

            innerUdpOnlineRequestStart()

            if(Definition.connectionInfo!!.version>=1.4f) udpSendFinalData(cmdAppVem+"108]")
        }
    }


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

                        if (!innerUdpReceiveBindOn) break
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    private fun innerActivityOnPause() {
        Log.i("ImageService", "##...onPause is called by Android!")
        if (Definition.runInBackGround != 3) {
            Definition.prepareInBackGroundCounter = 0
            Definition.runInBackGround = 2
            Log.i("ImageService", "Home onPause..........run in prepare to reset prepare counter")
        }
    }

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


    private fun connectWeakForRespond(): Boolean {
        udpSendFinalData("LarkHandShake")
        if (!waitForCommandRespond(10)) {
            imageListener!!.onActivityRespond("ConnectionNoRespond", 12)
            return true
        }
        return false
    }

    internal fun serviceRequestFileInfo() {
        udpSendFinalData(cmdAppVem+"210]")
        if (!waitForCommandRespond(30)) {
            imageListener!!.onActivityRespond("PrintLastFileError", 12)
        }
    }

    internal fun serviceSetImageDir() {
        var myCmd = cmdAppVem+"240]"
        when (Definition.imageDirState) {
            1 -> myCmd += "3"
            2 -> myCmd += "1"
            3 -> myCmd += "0"
            else -> myCmd += "2"
        }
        Log.i("ImageService", "...serviceSetImageDir: $myCmd")

        udpSendFinalData(myCmd)
    }

    internal fun serviceNewHomeSettings(eightBits: String, isStop: Boolean) {
        if (isStop) {
            dataSendRealTimeCmd(138)
            return
        }

        val comingCmd = eightBits.split(*charArrayOf())
        if (comingCmd.size < 2) {
            return
        }

        udpSendFinalData(cmdAppVem+"244]"+comingCmd[1])
    }

    internal fun innerSettingsGoHome(newValue: String) {
        val comingCmd = newValue.split(*charArrayOf())
        if (comingCmd.size < 2) {
            return
        }

        if(comingCmd[1].contains("1")) udpSendFinalData(cmdAppVem+"245]1")
        else udpSendFinalData(cmdAppVem+"245]0")
    }

    internal fun serviceFactorySettingsSet(eightBits: String, isStop: Boolean) {
        if (isStop) {
            dataSendRealTimeCmd(138)
            return
        }

        val comingCmd = eightBits.split(*charArrayOf())
        if (comingCmd.size < 2) {
            return
        }

        udpSendFinalData(cmdAppVem+"248]"+comingCmd[1])
    }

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


    private fun resetUploadAndPrintState() {
        Log.i("ImageService", "......resetUploadAndPrintState......")

        Definition.systemState = 0

        imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        imageListener!!.onActivityProgressSet(10001)
    }

    private fun runInProgressValue(p: Int, m: Int) {
        val progress = (10000f * p / m).toInt()
        assistProcess.assistSetUploadTimeByProgress(progress)
        imageListener!!.onActivityProgressSet(progress)
    }

}
