package cn.ixsavex.larkm1

import android.os.RemoteException
import android.util.Log

class ImageAidlBinder() : ImageAidlInterface.Stub() {
    private var dataInWaitForRespondOk = false
    private val cipherMessage: CipherMessage

    internal var imageListener: ImageCallbackListener? = null
    internal var rtControlAbort = false


    private val inFileInfoOk: Int
    private val inRangeFileOk: Int
    private val inRangeFileEnd: Int
    private val inRangeNewOk: Int
    private val inRangeNewEnd: Int
    private val inRangeFileEr: Int
    private val inRangeNewEr: Int
    private val inPrintStartOk: Int
    private val inPrintEndOk: Int
    private val inPrintStopOk: Int
    private val inPrintHoldOk: Int
    private val inPrintResumeOk: Int
    private val inPrintAccHoldOk: Int
    private val inPrintStartError: Int
    private val inPrintNoCover: Int
    private val inPrintLimitOver: Int
    private val inHomeStartOk: Int
    private val inHomeLimitOver: Int
    private val inSetFactoryHomeOk: Int
    private val inSetFactoryQuadData: Int
    private val inEspSetStationOk: Int
    private val inEspSetStationError: Int
    private val inEspSetStationFail: Int
    private val inEspGetSettings: Int
    private val inEspHandshakeRespond: Int
    private val inEspOtaOk: Int

    private fun msgProcessControlIn(str: String) {
        Log.i("ImageService", "...Get Control Msg: $str")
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
        val pcode = str.substring(4, str.indexOf(']')).let{ if(it.isNotEmpty()) it.toInt() else 0 }

        if(pcode == inEspSetStationOk) {
            Log.i("ImageService", "....get wifi ok")
            if(Definition.connectionInfo.version < 1.4F) {
                imageListener!!.onActivityRespond("WifiOK", 12)

            }  else {
                // The reply carries 100 + the index of the acknowledged settings bit
                val responseValue = str.substring(str.indexOf(']') + 1).let{ if(it.isNotEmpty()) (it.toInt() - 100) else -1 }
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
                val msgs = message.split(*charArrayOf())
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
            val message = str.substring(str.indexOf(']') + 1)
            val msgs = message.split(*charArrayOf())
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
        Log.i("ImageService", "...Get Control Msg: $str")
        val msg = str.substring(str.indexOf(':') + 1, str.indexOf(']'))
        if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
            resetCommunicationBuffer()
            rtControlAbort = false
            resetUploadAndPrintState()
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
            Definition.systemState = 13
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            Definition.systemState = 14
            imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            Definition.systemState = 15
            imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            Definition.systemState = 13
            imageListener!!.onActivityRespond("ViewPrintUpdate", 17)
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
            imageListener!!.onActivityProgressSet(10000)
            resetCommunicationBuffer()
            rtControlAbort = false
            resetUploadAndPrintState()
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            Log.i("ImageService", "....get file info..." + str)
            innerFileInfoRequestIn(str)
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            resetUploadAndPrintState()
            resetCommunicationBuffer()
            imageListener!!.onActivityRespond("PrintNoCover", 17)
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
            Log.i("ImageService", "....get range ok")
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            dataInWaitForRespondOk = true
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            resetUploadAndPrintState()
            resetCommunicationBuffer()
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            Log.i("ImageService", "....file range end ok")
            resetUploadAndPrintState()
            resetCommunicationBuffer()
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            imageListener!!.onActivityRespond("BackUserHome", 17)
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            imageListener!!.onActivityRespond("BackDefaultHome", 12)
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            resetUploadAndPrintState()
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            Log.i("ImageService", "....get wifi ok")
            imageListener!!.onActivityRespond("WifiOK", 12)
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            Log.i("ImageService", "....get wifi fail")
            imageListener!!.onActivityRespond("WifiFail", 12)
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            Log.i("ImageService", "....get wifi error")
            imageListener!!.onActivityRespond("WifiError", 12)
        } else if(msg == cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(), 0)) {
            resetUploadAndPrintState()
        }
    }
}
