/*
 * Stand-in for the LARKM1 laser engraver, written for this app's start and tests: no device exists
 * here. It listens on 127.0.0.2, UDP port 33696 (reuse-address, as the app itself binds
 * 0.0.0.0:33696), answers the app's discovery broadcast "LarkStart" with an offer sent to the
 * sender's address, port 33696, and records every line the app sends it. Nothing more: the keyword
 * of the connection reply is one of the app's hidden strings, so a connection cannot complete.
 * The app's start (AppStart) and the tests start it.
 */
package larkm1device

import cn.ixsavex.larkm1.CipherMessage
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class DeviceStandIn(val name: String = "LARKM1-StandIn", val address: String = "127.0.0.2", val port: Int = 33696) {

    /** The lines received from the app, in order. */
    val received = CopyOnWriteArrayList<String>()

    fun start(): DeviceStandIn {
        val socket = DatagramSocket(null)
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(address, port))
        val thread = Thread({
            val buffer = ByteArray(2048)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: IOException) {
                    break
                }
                val line = String(packet.data, 0, packet.length, Charsets.UTF_8)
                received.add(line)
                if (line == "LarkStart") {
                    // an offer: any first field, the model, this device's name and its state
                    val offer = CipherMessage().encryptMsgCode(">[x|LARKM1|$name|Idle]", 1).toByteArray(Charsets.UTF_8)
                    socket.send(DatagramPacket(offer, offer.size, packet.address, port))
                }
            }
        }, "LARKM1 stand-in")
        thread.isDaemon = true
        thread.start()
        return this
    }
}
