/*
 * Stand-in for a Minecraft Bedrock server as Pinger sees it: a UDP server on loopback that answers the RakNet
 * unconnected ping (0x01) with an unconnected pong (0x1C) carrying the MOTD, players and max it was started
 * with. Other packets get no answer.
 */
package ru.drarilio.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.random.Random

class BedrockServer(val motd: String, val players: Int, val max: Int) : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val guid = Random.nextLong()
    val port: Int = socket.localPort

    init { thread(isDaemon = true) { serve() } }

    private fun serve() {
        val buf = ByteArray(2048)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            try { socket.receive(p) } catch (_: Exception) { return }
            // Only unconnected pings are answered; a real Bedrock server also answers RakNet
            // connection requests.
            if (p.length < 33 || buf[0].toInt() != 0x01 || !buf.copyOfRange(9, 25).contentEquals(MAGIC)) continue
            val time = ByteBuffer.wrap(buf, 1, 8).long
            // Level name and game mode are fixed here; a real server reports its own.
            val data = "MCPE;$motd;$PROTOCOL;$VERSION;$players;$max;$guid;Eclips;Survival;1;$port;$port;".toByteArray()
            val out = ByteBuffer.allocate(35 + data.size).put(0x1C.toByte()).putLong(time).putLong(guid)
                .put(MAGIC).putShort(data.size.toShort()).put(data)
            socket.send(DatagramPacket(out.array(), out.capacity(), p.socketAddress))
        }
    }

    override fun close() = socket.close()

    companion object {
        const val PROTOCOL = 766
        const val VERSION = "1.21.50"
        /** RakNet's offline message id */
        val MAGIC = byteArrayOf(0x00, 0xFF.toByte(), 0xFF.toByte(), 0x00, 0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte(),
            0xFE.toByte(), 0xFD.toByte(), 0xFD.toByte(), 0xFD.toByte(), 0xFD.toByte(), 0x12, 0x34, 0x56, 0x78)
    }
}
