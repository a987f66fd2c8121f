/*
 * Sends one UDP query to a server and parses the reply into St. Any failure, including a timeout
 * or an unresolvable host, yields St(false). Each call opens its own socket and closes it in
 * finally.
 */
package ru.drarilio.launcher

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.math.min

/** RakNet / Bedrock unconnected ping → motd, players, max, ping. */
object Pinger {
    private val MAGIC = intArrayOf(0x00, 0xFF, 0xFF, 0, 0xFE, 0xFE, 0xFE, 0xFE, 0xFD, 0xFD, 0xFD, 0xFD, 0x12, 0x34, 0x56, 0x78)

    fun ping(host: String, port: Int): St {
        val socket = try {
            DatagramSocket()
        } catch (e: Exception) {
            return St(false)
        }
        return try {
            // Waits at most 900 ms for the reply. A timeout throws, and the catch below reports
            // the server offline.
            socket.soTimeout = 900
            val addr = InetAddress.getByName(host)
            // 33 bytes: one byte, the 8-byte clock, the 16 MAGIC bytes and a final 8-byte value.
            // ByteBuffer writes them big-endian.
            val send = ByteBuffer.allocate(33)
            send.put(0x01.toByte()).putLong(System.currentTimeMillis())
            for (m in MAGIC) send.put(m.toByte())
            send.putLong(0x1234L)
            val t0 = System.nanoTime()
            socket.send(DatagramPacket(send.array(), 33, addr, port))
            val buf = ByteArray(2048)
            val pkt = DatagramPacket(buf, buf.size)
            socket.receive(pkt)
            // Time from just before the send to after the receive, in whole milliseconds.
            val ms = ((System.nanoTime() - t0) / 1_000_000).toInt()
            if (pkt.length < 35 || buf[0].toInt() != 0x1C) return St(false)
            // Bytes 33 and 34 hold the text length, big-endian. The text is cut to what actually
            // arrived, so a length of 500 with 100 bytes left reads 100.
            val len = (buf[33].toInt() and 0xFF shl 8) or (buf[34].toInt() and 0xFF)
            val data = String(buf, 35, min(len, pkt.length - 35))
            // Split on ';'. Index 1 is the motd, and 4 and 5 are the player counts. Missing or
            // non-numeric counts become 0.
            val p = data.split(";")
            St(
                true,
                motd = p.getOrElse(1) { "" },
                players = p.getOrNull(4)?.toIntOrNull() ?: 0,
                max = p.getOrNull(5)?.toIntOrNull() ?: 0,
                ping = ms
            )
        } catch (e: Exception) {
            St(false)
        } finally {
            try {
                socket.close()
            } catch (e: Exception) {
            }
        }
    }
}
