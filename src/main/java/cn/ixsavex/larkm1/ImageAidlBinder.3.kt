package cn.ixsavex.larkm1

import android.graphics.PointF
import android.os.RemoteException
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class ImageAidlBinder : ImageAidlInterface.Stub() {
    internal var imageListener: ImageCallbackListener? = null
    private var innerUdpBroadcastOn = false
    internal var innerUdpReceiveBindOn = false
    private var udpReceiveCounter = 0
    private val imageProcessClass: ImageProcessClass
    private val udpPort: Int
    private val cipherMessage: CipherMessage
    internal val cmdAppVem: String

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
        // Number of overtravel points at the print resolution, truncated. With dpm 10 and
        // xOverTravel 2.5 there are 25 points. Each step is then 2.5 / codeScaleRatio / 25, or 0.2
        // when the ratio is 0.5.
        val xOverTravelDpi = (Definition.printOutParams.dpm * xOverTravel).toInt()
        val xOverTravelNormalized = xOverTravel / codeScaleRatio / xOverTravelDpi
        // An overtravel shorter than one dot adds nothing. This returns before the per-point step
        // is used.
        if (xOverTravelDpi == 0) {
            return
        }
        if (isGrayAndPos) {
            for (i in 0 until xOverTravelDpi) {
                val xPos = if (isOverTravelLeft) {
                    // Left overtravel ends one step before startXPos and right overtravel starts
                    // one step after it. With 3 points, a step of 0.2 and scanDirection 1, left
                    // gives start - 0.6, start - 0.4 and start - 0.2.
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
            // Without gray positioning, a single point is placed at the full overtravel distance.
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
     * Only in image mode 2, and only when the last point lies on the same row as the new one, the
     * gap between them is filled with gray-0 points. Neither endpoint is added here.
     */
    private fun imageSetLineBinaryData(newXPos: Float, newYPos: Float, scanDirection: Int, codeScaleRatio: Float) {
        if (Definition.printOutParams.imageMode != 2 || Definition.imageToCodePosList.size == 0) {
            return
        }
        if (Definition.imageToCodePosList[Definition.imageToCodePosList.size - 1].y != newYPos) {
            return
        }
        val lastXPos = Definition.imageToCodePosList[Definition.imageToCodePosList.size - 1].x
        // The distance is positive in the scan direction and scaled by codeScaleRatio, so it is
        // compared with imageLineIntervalBinary in the same units.
        val distanceIn80Pix = (newXPos - lastXPos) * scanDirection * codeScaleRatio
        if (distanceIn80Pix > Definition.imageLineIntervalBinary * 1.5) {
            // Adding 4.99 before dividing rounds the count up for most gaps. With an interval of
            // 10 and a distance of 16, (16 + 4.99) / 10 gives 2 segments, so one point goes in at
            // lastXPos + 8.
            var pixelCount = ((distanceIn80Pix + 4.99f) / Definition.imageLineIntervalBinary).toInt()
            // A count of 1 is raised to 2 so that at least one midpoint is inserted. With an
            // interval of 100 and a distance of 151, (151 + 4.99) / 100 truncates to 1.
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

    @Throws(RemoteException::class)
    private fun imageFinalCodeListProcess(codeScaleRatio: Float) {
        if (Definition.imageToCodePosList.size > 0) {
            imageListener!!.onActivityProgressSet(0)
            // The first point seeds min and max, so else-if is enough.
            var xMin = Definition.imageToCodePosList[0].x
            var xMax = Definition.imageToCodePosList[0].x
            var yMin = Definition.imageToCodePosList[0].y
            var yMax = Definition.imageToCodePosList[0].y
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
            // settingsOutputStartPos is a fraction of the bounding box. Each point becomes x' = (x
            // - xMin - sx * width) * ratio and y' = (yMax - y - sy * height) * ratio, so y is
            // flipped. With sx = 0.5 and a width of 100, x runs from -50 to 50 before scaling.
            val xLeftSideToMoveDistance = -Definition.settingsOutputStartPos.x * xLineSize
            val yLeftSideToMoveDistance = -Definition.settingsOutputStartPos.y * yLineSize
            val outputLineRangeLeftTopPosOffiset =
                PointF((xMin + xLeftSideToMoveDistance - xMin) * codeScaleRatio,
                    (yLeftSideToMoveDistance + yLineSize - yMax + yMin) * codeScaleRatio)
            val outputLineRangeRightBottomPosOffiset =
                PointF((xMax + xLeftSideToMoveDistance - xMin) * codeScaleRatio,
                    (yLeftSideToMoveDistance + yLineSize - yMin + yMin) * codeScaleRatio)
            // The range list always holds five items: four corners in this order, then the size.
            Definition.imageToCodeRangeList.clear()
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
            var preProgress = 0L
            var progressValue = 0
            val max = Definition.imageToCodePosList.size
            for (i in 0..Definition.imageToCodePosList.size - 1) {
                val currentTime = System.currentTimeMillis()
                // Progress is reported at most once every 200 ms and only when the whole
                // percentage rises. With max 400 and i 199 it reports 50.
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
            // Both outcomes answer with code 17. Disconnects use code 12.
            imageListener!!.onActivityRespond("ToCodeOk", 17)
        } else {
            imageListener!!.onActivityRespond("ToCodeFail", 17)
        }
    }

    @Throws(RemoteException::class)
    override fun toServiceMsg(msg: String) {
        object : Thread() {
            override fun run() {
            }
        }.start()
    }

    internal fun serviceConnectConfirm(data: String) {
        // The second "|" field is a device name. The first device in deviceComingList with that
        // name supplies the ip.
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
        // A reply is sent only when a matching device was found and the receive socket is bound.
        if (ip.isNotEmpty() && innerUdpReceiveBindOn) {
            val s = cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(37, -73, -109, 99, 41, 58, 74, -102, 107,
                -71, -120, 28, -12, 119, -46, 22, 109, -69, -51, 26, -85, 54, -110, 94, 108, -10, 78, -104, 40, 118,
                17, -36, -18, -73, -55, 28), 0)
            udpSendData(s, ip)
            Log.i("ImageService", "....connect confirm.222..send data.$s,,$ip")
            // closes the connection if the device has not confirmed within two seconds
            object : Thread() {
                override fun run() {
                    try {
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
     * Both flags and the device list are reset before the threads start. The receiver sets its
     * flag again only after a successful bind.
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
        // The receive loop checks this flag only between datagrams, so it ends after the next
        // datagram arrives.
        innerUdpReceiveBindOn = false
        innerUdpBroadcastOn = false
        Definition.udpConnectOk = false
        Log.i("ImageService", ",...serviceConnectStart false,, " + Definition.connectionInfo.ip)
        Definition.connectionInfo.name = ""
        Definition.connectionInfo.ip = ""
        // Throws if imageListener has not been set.
        imageListener!!.onActivityRespond("DisconnectOk", 12)
    }

    private fun innerUdpReceiveBindStart() {
        object : Thread() {
            override fun run() {
                try {
                    Log.i("ImageService", "##...UDP Receive Bind Thread Start!")
                    // The socket is created unbound so that reuseAddress can be set before bind.
                    // Setting it after bind has no effect.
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
                        // InetAddress.toString() gives "host/ip". Without a host name, removing
                        // "/" leaves the bare address.
                        val ip = packet.address.toString().replace("/", "")
                        // ignore packets sent by this device itself
                        if (Definition.localDeviceInfo.ip == ip) {
                            continue
                        }
                        // receive() shrinks packet.length to the size of the last datagram.
                        // Without this reset, later datagrams would be cut to that size.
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
                        // Once connected, only datagrams from the connected ip reach
                        // innerUdpReceived. Datagrams from any other address are dropped.
                        if (Definition.udpConnectOk && ip == Definition.connectionInfo.ip) {
                            udpReceiveCounter++
                            innerUdpReceived(s)
                            continue
                        }
                        // Before a connection exists, only ">"-prefixed messages are treated as
                        // connection offers.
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

    private fun serviceConnectStopByDeviceMsg() {
        Definition.udpConnectOk = false
        imageListener!!.onActivityRespond("DisconnectByDevice", 12)
        Log.i("ImageService", "...Get End Msg, Disconnected")
    }

    internal fun udpSetCoverState(setOn: Boolean) {
        object : Thread() {
            override fun run() {
                // This runs on its own thread because of the 100 ms pause between the cover
                // command and real-time command 177.
                val s = cmdAppVem + if (setOn) "242]" else "243]"
                udpSendFinalData(s)
                Thread.sleep(100L)
                dataSendRealTimeCmd(177)
            }
        }.start()
    }

    /**
     * Same loop as innerUdpReceiveBindStart, but without the own-ip and "larkm1Stop" filters.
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

    internal fun udpSendData(data: String, ip: String) {
        var message = data
        try {
            // ">"-prefixed messages are encrypted before sending. Every message ends with exactly
            // one added newline unless it already has one.
            if (message.startsWith(">")) {
                message = cipherMessage.encryptMsgCode(message, 1)
            }
            if (!message.endsWith("\n")) {
                message += "\n"
            }
            // A fresh socket is used for every send. An unresolvable ip surfaces as
            // UnknownHostException, which the IOException handler catches.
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
                        val byName = InetAddress.getByName("255.255.255.255")
                        // 9 is the byte length of "LarkStart".
                        socket.send(DatagramPacket(bytes, 9, byName, udpPort))
                        Thread.sleep(500L)
                        if (++i > 2) {
                            break
                        }
                    }
                    socket.close()
                    // If the flag is still true, nothing cleared it during the broadcasts, so the
                    // receive loop is told to stop as well.
                    if (innerUdpBroadcastOn) {
                        Log.i("ImageService", "##...UDP Broadcast stop, no device found!")
                        if (innerUdpReceiveBindOn) {
                            innerUdpReceiveBindOn = false
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Cleared on both the normal and the exception path.
                innerUdpBroadcastOn = false
            }
        }.start()
    }

}
