package cn.ixsavex.larkm1

class ImageAidlBinder(imageProcess: ImageProcessClass, assiProcess: AssistProcess, cipherMessage: CipherMessage) :  ImageAidlInterface.Stub() {

    private var dataInWPos = arrayOf(0.0, 0.0, 0.0)
    private var dataInMPos = arrayOf(0.0, 0.0, 0.0)
    private var dataInWcoDifference = arrayOf(0.0, 0.0, 0.0)
    private var dataInPackageOkCount = -1
    private var dataInLastSystemState = ""
    private var dataOutPackageSendGroup = arrayOf(0, 0, 0, 0, 0)


    // Parses a status report of the form "<State|Key:value|...>".
    private fun msgProcessUpdateStatus(msg: String) {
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
        if (Definition.mainControlWorkingType == 2 || Definition.mainControlWorkingType == 3) {
            imageListener!!.onMachineStateUpdate("state", dataInWPos[0].toFloat(), dataInWPos[1].toFloat(), "")
        }
    }

    private fun msgProcessEndHandle(msg: String) {
        val value = msg.substring(msg.indexOf(':') + 1, msg.indexOf(']'))
        val head = cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)
        if (value.startsWith(head)) {
            serviceConnectStopByDeviceMsg()
        }
    }

    private var mainControlShutdown = false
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
                value.contains(cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) -> {
                    msgProcessUploadIn(value)
                }
                value.contains(cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) -> {
                    msgProcessControlIn(value)
                }
                value.contains(cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) -> {
                    imageProcessClass.msgProcessWifiSettings(value)
                }
                value.contains(cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) -> {
                    msgProcessEspIn(value)
                }
                value.contains(cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) -> {
                    msgProcessEndHandle(value)
                }
                value.contains(cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) -> {
                    val sp = value.replace("[", "").replace("]", "").split("|")
                    if (sp.size < 3) {
                        return
                    }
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



    private val imageProcessClass: ImageProcessClass
    private val assistProcess: AssistProcess
    private val cipherMessage: CipherMessage
    private var databaseSql : DatabaseSql


    var imageListener: ImageCallbackListener? = null



    init {
        this.imageProcessClass = imageProcess
        this.assistProcess = assiProcess
        this.cipherMessage = cipherMessage
        databaseSql = DatabaseSql.getInstance(imageProcess.kContext)
    }

}
