/*
 * Stand-in for the Eclips report server (Net.ENDPOINT): a small HTTP server on loopback that takes the
 * app's reports (install, join, promo_status) and keeps real state per install id: nick, invite code,
 * who came through the invite link, joins. `need`, `maxRewards` and `rewardOwner` are its settings.
 */
package ru.drarilio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min
import org.json.JSONObject
import ru.drarilio.launcher.Net

class ReportServer(
    val need: Int = 3, val maxRewards: Int = 1, val rewardOwner: Long = 15000L, val key: String = Net.KEY,
) : AutoCloseable {
    class Install(val code: String) { var nick = ""; var invited = 0; var joins = 0 }

    val installs = ConcurrentHashMap<String, Install>()
    /** Every report taken, in order of arrival. */
    val reports = CopyOnWriteArrayList<JSONObject>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base = "http://127.0.0.1:${http.address.port}"
    val endpoint = "$base/laun"

    init {
        http.createContext("/laun") { ex -> reply(ex, 200, report(ex)) }
        // the invite link: one GET is one person who came through it and downloaded the launcher
        http.createContext("/i/") { ex ->
            val owner = installs.values.firstOrNull { it.code == ex.requestURI.path.removePrefix("/i/") }
            owner?.let { synchronized(it) { it.invited++ } }
            reply(ex, if (owner == null) 404 else 200, if (owner == null) "not found" else "Eclips launcher")
        }
        http.start()
    }

    private fun report(ex: HttpExchange): JSONObject {
        if (ex.requestMethod != "POST" || ex.requestHeaders.getFirst("X-Key") != key) return refuse("Неверный ключ")
        val body = try { JSONObject(ex.requestBody.readBytes().decodeToString()) } catch (_: Exception) { return refuse("Плохой запрос") }
        reports += body
        val id = body.optString("id").ifEmpty { return refuse("Нет id установки") }
        val me = installs.getOrPut(id) { Install(UUID.randomUUID().toString().take(8)) }
        synchronized(me) {
            body.optString("nick").let { if (it.isNotEmpty()) me.nick = it }
            return when (body.optString("e")) {
                "install" -> JSONObject().put("ok", true).put("nick", me.nick)
                "join" -> { me.joins++; JSONObject().put("ok", true) }
                "promo_status" -> JSONObject().put("ok", true).put("nick", me.nick).put("myCode", me.code)
                    .put("link", "$base/i/${me.code}").put("need", need).put("invited", me.invited)
                    .put("maxRewards", maxRewards).put("rewardOwner", rewardOwner)
                    .put("earned", rewardOwner * min(me.invited / need, maxRewards))
                else -> refuse("Неизвестное событие")
            }
        }
    }

    private fun refuse(msg: String) = JSONObject().put("ok", false).put("msg", msg)

    private fun reply(ex: HttpExchange, code: Int, body: Any) {
        val b = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (body is JSONObject) "application/json" else "text/plain")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    override fun close() = http.stop(0)
}
