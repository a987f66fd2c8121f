/*
 * Keeps all launcher state in one private SharedPreferences file: the server list as a JSON array
 * string, the nick and its change time, the direct-launch flag and the install id. Writes use
 * apply, so they return before reaching disk.
 */
package ru.drarilio.launcher

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Store(ctx: Context) {
    private val p = ctx.getSharedPreferences("hub", Context.MODE_PRIVATE)

    /** Saved servers, with the official server always first. */
    fun load(): MutableList<Srv> {
        val out = mutableListOf<Srv>()
        // A missing value skips parsing. A malformed array or entry stops the loop, but entries
        // read before it are kept.
        p.getString("servers", null)?.let { s ->
            try {
                val a = JSONArray(s)
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    val id = o.getString("id")
                    if (id == OFFICIAL_ID) continue // official server is added from code, never persisted
                    out += Srv(id, o.getString("name"), o.getString("host"), o.getInt("port"), o.optString("note", ""))
                }
            } catch (_: Exception) { }
        }
        // Inserted after loading, so the official entry sits at index 0 even when nothing was
        // saved.
        out.add(0, Srv(OFFICIAL_ID, "Eclips", OFFICIAL_HOST, OFFICIAL_PORT, ""))
        return out
    }

    fun save(list: List<Srv>) {
        val a = JSONArray()
        // The remaining entries keep the order given, which preserves the drag order.
        list.filter { it.id != OFFICIAL_ID }.forEach {
            a.put(JSONObject().put("id", it.id).put("name", it.name).put("host", it.host).put("port", it.port).put("note", it.note))
        }
        p.edit().putString("servers", a.toString()).apply()
    }

    var nick: String get() = p.getString("nick", "") ?: ""
        set(v) { p.edit().putString("nick", v).apply() }

    var nickT: Long get() = p.getLong("nickT", 0L)
        set(v) { p.edit().putLong("nickT", v).apply() }

    var direct: Boolean get() = p.getBoolean("direct", true)
        set(v) { p.edit().putBoolean("direct", v).apply() }

    /** Random per-install id for reports, created on first use. */
    val installId: String get() {
        // Generated once and stored, so every later read returns the same id.
        p.getString("iid", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString("iid", id).apply()
        return id
    }
}
