/*
 * Sends one JSON POST per event on a new thread and, when a callback is given, hands the parsed
 * reply back on the main looper. Every body carries the event name, install id, nick, device
 * string and app version, plus any extra pairs.
 */
package ru.drarilio.launcher

import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Event reports to the server over HttpURLConnection; the key goes in the X-Key header. */
object Net {
    const val ENDPOINT = "https://203.0.113.10:26955/laun"
    const val KEY = "<API_KEY>"
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built once on Net's first use and capped at 120 characters.
     */
    val DEV = "${Build.MANUFACTURER} ${Build.MODEL} | Android ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}"
        .take(120)

    /** POST an event; callback (if any) gets the parsed reply on the main thread. */
    fun post(store: Store, event: String, extra: Map<String, String>, cb: ((JSONObject?) -> Unit)?) {
        val nick = store.nick; val installId = store.installId // snapshot on the caller thread
        Thread {
            var reply: JSONObject? = null
            try {
                // A system property, when set, replaces ENDPOINT. Both timeouts are 4 s, so an
                // unreachable server ends with a null reply.
                val conn = (URL(System.getProperty("eclips.endpoint", ENDPOINT)).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 4000; readTimeout = 4000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("X-Key", KEY) // header, not URL
                }
                val body = JSONObject().put("e", event).put("id", installId).put("nick", nick)
                    .put("dev", DEV).put("v", APP_VERSION)
                // Extra pairs are put after the base fields, so an extra key such as "nick"
                // overrides it.
                extra.forEach { (k, v) -> body.put(k, v) }
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                // Error responses are read as well, so a JSON error body still reaches the
                // callback. An empty body fails to parse and leaves reply null.
                val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                conn.disconnect()
                reply = JSONObject(raw)
            } catch (_: Exception) { /* network or parse errors leave the reply null */ }
            // The callback also runs after a failure, receiving null.
            cb?.let { f -> main.post { f(reply) } }
        }.start()
    }
}
