/*
 * Runs one text command from the UI off the calling thread and turns it into a call on the binder.
 * Prefixes are tested in order and the first match wins. A message that matches none is sent raw
 * to the device, but only while the UDP link and its receiver are up. The update checks answer
 * through the binder's registered listener, tagged 11 for the main screen and 12 for the home
 * screen.
 */
package cn.ixsavex.larkm1

import android.util.Log

import java.util.Calendar

class ServiceMsgThread(private val msg: String,private val binder: ImageAidlBinder): Thread() {

    override fun run() {
        Log.i("ImageService","msg to service: $msg")
        if ( msg.startsWith("PrintStop") ) {
            // The binder's abort flag is set before the real-time code goes out. The pause and
            // resume branches below set and clear the pause flag the same way.
            binder.rtControlAbort = true
            // systemState 12 through 19 selects the first code of each pair (182, 180, 181). Any
            // other state selects the second (189, 187, 188).
            if ((Definition.systemState > 11) && (Definition.systemState < 20)) {
                binder.dataSendRealTimeCmd( 182)
            } else {
                binder.dataSendRealTimeCmd( 189)
                Log.i("ImageService","upload cancel: 189")
            }
        } else if ( msg.startsWith("PrintPause") ) {
            binder.rtControlPause = true
            if ((Definition.systemState > 11) && (Definition.systemState < 20)) {
                binder.dataSendRealTimeCmd( 180)
            } else {
                binder.dataSendRealTimeCmd( 187)
            }
        } else if ( msg.startsWith("PrintResume") ) {
            binder.rtControlPause = false
            if ((Definition.systemState > 11) && (Definition.systemState < 20)) {
                binder.dataSendRealTimeCmd( 181)
            } else {
                binder.dataSendRealTimeCmd( 188)
            }
        } else if ( msg.startsWith("SetNewHome")) {
            binder.serviceNewHomeSettings(msg,false)
        } else if ( msg.startsWith("StopNewHome")) {
            binder.serviceNewHomeSettings(msg,true)
        } else if ( msg.startsWith("SetGoHome")){
            binder.innerSettingsGoHome(msg)
        } else if ( msg.startsWith("FactorySetHome")) {
            binder.serviceFactorySettingsSet(msg,false)
        } else if ( msg.startsWith("FactorySetStop")) {
            binder.serviceFactorySettingsSet(msg,true)
        } else if ( msg.startsWith("FactoryQuadRequest")) {
            binder.serviceFactoryQuadSet(msg,true)
        } else if ( msg.startsWith("FactoryQuadCorrect")) {
            binder.serviceFactoryQuadSet(msg,false)
        } else if ( msg.startsWith("RequestFileInfo" )) {
            binder.serviceRequestFileInfo()
        } else if ( msg.startsWith("ConnectConfirm")) {
            binder.serviceConnectConfirm(msg)
        } else if ( msg.startsWith("ConnectStart")) {
            binder.serviceConnectStart()
        } else if ( msg.startsWith("ConnectStop")) {
            binder.serviceConnectClose()
        } else if ( msg.startsWith("ToServiceBackToActivity")) {
            binder.innerOnResumeBackToActivity()
        } else if ( msg.startsWith("SetImageDir") ) {
            binder.serviceSetImageDir()
        } else if ( msg.startsWith("SetCoverOn")) {
            binder.udpSetCoverState(true)
        } else if ( msg.startsWith("SetCoverOff")) {
            binder.udpSetCoverState(false)
        } else if ( msg.contains("UpdateCheckFromMain")) {
            if (binder.sqlProces.sqlNewVersionAutoCheck(Definition.connectionInfo.model, -12) ) {
                Log.i("ImageService","new connection, get version on line: ${Definition.newAppVersion}")
                // Stores the day of the month, 1 to 31, as the last check time.
                Definition.localDeviceInfo.lastCheckTime = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                // Assumes a listener is registered. The !! throws otherwise.
                binder.imageListener!!.onActivityRespond("NewAppVersion",11)
            }
        } else if ( msg.contains("UpdateCheckFromHome")) {
            if ( binder.sqlProces.sqlNewVersionAutoCheck(Definition.connectionInfo.model,-12) ) {
                Log.i("ImageService","new connection, get version on line: ${Definition.newAppVersion}")
                Definition.localDeviceInfo.lastCheckTime = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                // The home-screen check also records the connected device's MAC on the binder.
                binder.lastConnectedMac = Definition.connectionInfo.mac
                binder.imageListener!!.onActivityRespond("NewAppVersion", 12)
            }
        } else if ( msg.contains("SendToWifi")) {
            // The payload is everything after the first ':'. "SendToWifi:ABC" sends "ABC". Without
            // a ':', the whole message is sent.
            val i1 = msg.indexOf(':') + 1
            val s1 = msg.substring(i1)
            binder.udpSendData(s1,Definition.connectionInfo.ip)
        } else if ( msg.startsWith("OtaStart") ){
            // The text after the first '|' is sent behind cmdAppVem and "111]". "OtaStart|xyz"
            // sends cmdAppVem + "111]xyz".
            val i1 = msg.indexOf('|') + 1
            val s1 = msg.substring(i1)
            binder.udpSendFinalData(binder.cmdAppVem + "111]" + s1)
        } else if ( (Definition.udpConnectOk) && (binder.innerUdpReceiveBindOn)) {
            binder.dataSendInControl(msg,1)
            Log.i("ImageService","....send msg: $msg")
        }
    }
}
