/*
 * Runs the whole launcher UI from one activity built in code. A splash, a tile menu and a server
 * list are stacked in one frame and switched by visibility. Servers come from Store into list,
 * which the RecyclerView adapter shows. A one-second tick on the main handler, active only between
 * onResume and onPause, pings each server on a four-thread pool and writes St results into status,
 * which triggers row rebinds. Dialogs handle the nick, settings, invites, events and server edits.
 * They persist through Store and report through Net, whose replies may replace the stored nick.
 */
package ru.drarilio.launcher

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import org.json.JSONObject

/**
 * Shown on the splash and the menu, and sent by Net as the "v" field of every report.
 */
const val APP_VERSION = "1.2.0"

/**
 * edit() refuses a new entry once list holds this many, and the pinned official entry counts
 * toward it.
 */
const val MAX_SERVERS = 30

/**
 * Multiplied out in settings() to 30 * 24 * 3600 * 1000 = 2 592 000 000 ms. That exceeds Int's
 * range, so the Long type here keeps the product from overflowing.
 */
const val NICK_DAYS = 30L

/**
 * Background of list rows, and the flat fill of the invite link box and the refresh button.
 */
val CARD = Color.parseColor("#1B231E")

/**
 * Accent for buttons, online dots, filled progress segments and the start of the copy button's
 * gradient.
 */
val GREEN = Color.parseColor("#3DDC84")

/**
 * Main text colour on dark cards and dialogs.
 */
val TXT = Color.parseColor("#E8F0EA")

/**
 * Secondary text: version labels, addresses, ping times, notes and the drag handle.
 */
val SUB = Color.parseColor("#9BB0A0")

/**
 * Dot colour for a server whose last ping failed.
 */
val RED = Color.parseColor("#E5534B")

/**
 * Dot colour before a server's first result, and the outline of the invite refresh button.
 */
val GRAY = Color.parseColor("#66726A")

/**
 * Removes control characters and every § anywhere in the string, then trims and keeps at most 32
 * characters. For example, "  §aBob\n " becomes "aBob". Trimming runs after removal, so spaces
 * exposed by it are cut too.
 */
fun clean(s: String) = s.replace(Regex("[\\p{Cntrl}§]"), "").trim().take(32)

/**
 * Checks only the length. Since clean() already caps at 32, in practice this rejects cleaned names
 * shorter than 3.
 */
fun validNick(n: String) = n.length in 3..32

/**
 * Treats negatives as zero and drops the sub-second remainder. 3 725 400 ms gives "1:02:05" and 65
 * 000 ms gives "01:05". Hours are not wrapped at 24.
 */
fun fmt(ms: Long): String {
    val s = (if (ms < 0) 0L else ms) / 1000
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec) else "%02d:%02d".format(Locale.US, m, sec)
}

/**
 * Groups thousands with spaces, so 15000 becomes "15 000". Locale.US fixes the separator as a
 * comma before it is replaced.
 */
fun coins(n: Long): String = "%,d".format(Locale.US, n).replace(',', ' ')

/**
 * Marks the pinned built-in entry. Store never saves it and always re-inserts it at index 0, and
 * launch() sends a join report only for it.
 */
const val OFFICIAL_ID = "eclips"

/**
 * Host of the built-in entry that Store.load creates on every load.
 */
const val OFFICIAL_HOST = "EclipsPE.online"

/**
 * Port of the built-in entry. New user entries default to 19132 instead.
 */
const val OFFICIAL_PORT = 19133

class LauncherActivity : AppCompatActivity() {

    /**
     * 0 is the menu, 1 is the server list. Only screen 1 is refreshed by the tick.
     */
    private var screen = 0
    /**
     * menuView and listView are both full-size children of the inset frame. showMenu and showList
     * toggle them together with screen.
     */
    private lateinit var menuView: View
    private lateinit var listView: View
    /**
     * Built in buildList, together with its adapter and drag helper.
     */
    private lateinit var rv: RecyclerView
    /**
     * Created in buildList, which onCreate runs before any tick or click can reach it.
     */
    private lateinit var adapter: Adapter
    /**
     * Attached to rv in buildList. Row handles call its startDrag directly.
     */
    private lateinit var helper: ItemTouchHelper
    /**
     * Created first in onCreate, because loading list and every later save and report go through
     * it.
     */
    private lateinit var store: Store

    /**
     * Read and changed only on the main thread. Pool tasks get copied fields, and refreshAll
     * iterates a snapshot.
     */
    private val list = mutableListOf<Srv>()
    /**
     * Concurrent maps, because pool threads write status and busy.
     */
    private val status = ConcurrentHashMap<String, St>()
    /**
     * Holds an id only while that server's ping is queued or running. refreshAll claims it with
     * putIfAbsent and the pool task removes it.
     */
    private val busy = ConcurrentHashMap<String, Boolean>()
    /**
     * Four threads, so at most four pings run at once and the rest wait in the queue.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(4)
    /**
     * Main-thread handler shared with CountdownRunnable, which reposts itself through it. Pool
     * threads also use it to hand ping results back.
     */
    internal val ui = Handler(Looper.getMainLooper())
    /**
     * True between onResume and onPause. tick checks it so that a run already dequeued does not
     * reschedule.
     */
    private var running = false
    /**
     * Set when a handle drag starts and cleared when it ends. While it is true, ping results do
     * not rebind rows.
     */
    private var dragging = false

    /**
     * Truncates. At density 2.75, dp(10) gives 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Long toasts carry every validation and failure message in this activity.
     */
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()

    /**
     * Base TextView factory: text, size in sp, colour, and bold only when b is true. The other
     * helpers style its result further.
     */
    private fun tv(t: String, sp: Float, c: Int, b: Boolean): TextView =
        TextView(this).apply {
            text = t; textSize = sp; setTextColor(c); if (b) setTypeface(null, Typeface.BOLD)
        }

    /**
     * Bold green text with 10dp padding that acts as a flat button, running a on every click.
     */
    private fun btn(t: String, a: () -> Unit) = tv(t, 15f, GREEN, true).apply {
        setPadding(dp(10), dp(10), dp(10), dp(10))
        setOnClickListener { a() }
    }

    /**
     * Single-line input prefilled with text. type is an InputType combination that picks the
     * keyboard.
     */
    private fun field(hint: String, text: String, type: Int) =
        EditText(this).apply { this.hint = hint; setText(text); inputType = type; setSingleLine(true) }

    /**
     * Vertical dark gradient with rounded corners and a 1dp outline. Each call returns a new
     * drawable, so tiles never share one.
     */
    private fun tileBg(radiusDp: Int): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0xFF232B34.toInt(), 0xFF181D24.toInt())
    ).apply {
        cornerRadius = dp(radiusDp).toFloat()
        setStroke(dp(1), 0xFF2A323D.toInt())
    }

    /**
     * Centred white label on its own tileBg. Its size comes from the layout params that tileRow
     * gives it.
     */
    private fun tile(t: String, a: () -> Unit): TextView =
        tv(t, 17f, 0xFFFFFFFF.toInt(), false).apply {
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = tileBg(26)
            setOnClickListener { a() }
        }

    /**
     * Two equal tiles side by side, each 118dp tall.
     */
    private fun tileRow(a: View, b: View): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // With baseline alignment off, the tiles stay top-aligned instead of shifting to line up
        // their text baselines.
        isBaselineAligned = false
        // Width 0 with weight 1 gives each tile half the row.
        addView(a, LinearLayout.LayoutParams(0, dp(118), 1f).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) })
        // Both tiles get 6dp margins on every side, so neighbouring tiles sit 12dp apart and each
        // row is 130dp tall in total.
        addView(b, LinearLayout.LayoutParams(0, dp(118), 1f).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars. Only the inner frame below is padded by the
        // insets, so the layers added to root still fill the whole window.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Fills list with the saved servers, with the official one at index 0. The play button and
        // the drag rules rely on that position.
        store = Store(this)
        list.addAll(store.load())

        // Layers are stacked in add order: glow, then the inset frame holding menu and list, then
        // the splash on top.
        val root = FrameLayout(this)
        // Added first, so it sits beneath every other layer.
        root.addView(Glow(this), FrameLayout.LayoutParams(-1, -1))

        val insets = FrameLayout(this).apply {
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, ins ->
                val i = ins.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                // The padding is reapplied on each inset dispatch, so changes such as rotation
                // update it.
                v.setPadding(i.left, i.top, i.right, i.bottom)
                ins
            }
        }
        menuView = buildMenu()
        // The list starts hidden, matching screen 0 at start.
        listView = buildList().apply { visibility = View.GONE }
        insets.addView(menuView, FrameLayout.LayoutParams(-1, -1))
        insets.addView(listView, FrameLayout.LayoutParams(-1, -1))
        root.addView(insets, FrameLayout.LayoutParams(-1, -1))

        // Added last, so it covers the menu and blocks touches until the delayed fade below hides
        // it.
        val splash = buildSplash()
        root.addView(splash, FrameLayout.LayoutParams(-1, -1))

        setContentView(root)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // On the list screen, back returns to the menu. Elsewhere it closes the activity.
                if (screen == 1) showMenu() else finish()
            }
        })

        // Returning users report at once. On first run, the report waits until a nick is entered
        // in firstRun.
        if (store.nick.isNotEmpty()) sendInstall()

        // After 1.5 s the splash fades over 300 ms. It is then set GONE, so it no longer draws or
        // takes touches.
        ui.postDelayed({
            splash.animate().alpha(0f).setDuration(300).withEndAction { splash.visibility = View.GONE }.start()
            // The nick dialog appears only after the splash starts fading.
            if (store.nick.isEmpty()) firstRun()
        }, 1500)
    }

    /**
     * Opaque full-screen layer with the centred title and the version in the bottom-end corner.
     */
    private fun buildSplash(): View = FrameLayout(this).apply {
        setBackgroundColor(0xFF111317.toInt())
        // Clickable, so touches do not reach the menu underneath while the splash is visible.
        isClickable = true
        addView(
            tv("ECLIPS", 44f, 0xFFC9CCD0.toInt(), true).apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
                letterSpacing = 0.1f
            },
            FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)
        )
        addView(
            tv("v. $APP_VERSION", 15f, SUB, false),
            FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply {
                setMargins(0, 0, dp(28), dp(36))
            }
        )
    }

    // меню (screen 0) — сетка тайлов в центре + кнопка настроек сверху
    private fun buildMenu(): View = FrameLayout(this).apply {
        // The centred column holds the title, two tile rows and the play button. A 60dp top margin
        // moves it down from the true centre.
        addView(
            LinearLayout(this@LauncherActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(16), 0, dp(16), 0)
                addView(
                    tv("Eclips", 28f, 0xFFFFFFFF.toInt(), true).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, 0, 0, dp(22))
                    },
                    LinearLayout.LayoutParams(-1, -2)
                )
                // Each row splits the width evenly between its two tiles.
                addView(tileRow(
                    tile("Список серверов") { showList() },
                    tile("Поделиться и получить награду") { invite() }
                ))
                addView(tileRow(
                    tile("ИИ помощник") { openAi() },
                    tile("События") { events() }
                ))
                // Fixed 260 by 64dp play button, 24dp below the tiles.
                addView(
                    tv("Играть на Eclips", 18f, 0xFFFFFFFF.toInt(), false).apply {
                        gravity = Gravity.CENTER
                        background = tileBg(24)
                        // Plays the top entry, which cannot be dragged away from slot 0.
                        setOnClickListener { launch(list[0]) }
                    },
                    LinearLayout.LayoutParams(dp(260), dp(64)).apply { topMargin = dp(24) }
                )
            },
            FrameLayout.LayoutParams(-1, -2, Gravity.CENTER).apply { topMargin = dp(60) }
        )
        addView(
            tv("\u2699\uFE0E", 22f, 0xFFFFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF232B34.toInt()) }
                setOnClickListener { settings() }
            },
            FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP or Gravity.END).apply {
                setMargins(0, dp(12), dp(14), 0)
            }
        )
        addView(
            tv("v. $APP_VERSION", 14f, SUB, false),
            FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, dp(24), dp(20)) }
        )
    }

    // список серверов (screen 1)
    private fun buildList(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Header row: a back arrow, a title that takes the free width through weight 1, and an add
        // button that opens edit(null) for a new entry.
        addView(
            LinearLayout(this@LauncherActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(10), dp(8), dp(6))
                addView(
                    tv("\u2190", 26f, GREEN, true).apply {
                        setPadding(dp(10), dp(6), dp(14), dp(6))
                        setOnClickListener { showMenu() }
                    }
                )
                addView(
                    tv("Список серверов", 20f, TXT, true),
                    LinearLayout.LayoutParams(0, -2, 1f)
                )
                addView(btn("+ Добавить") { edit(null) })
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        // With change animations turned off below, each notifyItemChanged from a ping result
        // rebinds the row in place instead of cross-fading it.
        rv = RecyclerView(this@LauncherActivity).apply {
            layoutManager = LinearLayoutManager(this@LauncherActivity)
            // Rows can scroll into the padding area instead of being clipped at it.
            clipToPadding = false
            setPadding(dp(12), dp(4), dp(12), dp(12))
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        }
        // The adapter reads list directly, so every change to list must be followed by a notify
        // call on it.
        adapter = Adapter()
        rv.adapter = adapter
        // Only vertical drags are allowed and no swipes. onSwiped stays empty because the swipe
        // flags are 0.
        helper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // Long press is taken by the row's menu. Drags start only from the handle.
            override fun isLongPressDragEnabled() = false
            override fun onSwiped(vh: RecyclerView.ViewHolder, d: Int) {}
            // Official (position 0) is pinned — cannot be dragged
            override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int {
                // <= 0 also covers NO_POSITION (-1), so a holder mid-layout gets no movement
                // flags.
                return if (vh.bindingAdapterPosition <= 0) 0
                else makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            }
            override fun onMove(rv: RecyclerView, a: RecyclerView.ViewHolder, b: RecyclerView.ViewHolder): Boolean {
                val from = a.bindingAdapterPosition
                val to = b.bindingAdapterPosition
                // Moves into slot 0 are refused too, so nothing can displace the pinned top entry.
                if (from <= 0 || to <= 0) return false
                // ItemTouchHelper calls onMove once per step, so each call swaps neighbouring
                // entries.
                Collections.swap(list, from, to)
                adapter.notifyItemMoved(from, to)
                return true
            }
            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(vh, actionState)
                // dragging is cleared here and in clearView, so pings can refresh rows again.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) dragging = false
            }
            override fun clearView(rv: RecyclerView, v: RecyclerView.ViewHolder) {
                super.clearView(rv, v)
                // The order is saved once, when the drop ends, not on every step.
                dragging = false
                store.save(list)
            }
        })
        // startDrag in the handle's touch listener acts only on this attached helper.
        helper.attachToRecyclerView(rv)
        // Height 0 with weight 1 lets the list fill whatever height the header leaves.
        addView(rv, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * Refreshes right away instead of waiting for the next tick.
     */
    private fun showList() { screen = 1; menuView.visibility = View.GONE; listView.visibility = View.VISIBLE; refreshAll() }

    /**
     * Pings and status are left in place. tick simply stops refreshing because screen is 0.
     */
    private fun showMenu() { screen = 0; listView.visibility = View.GONE; menuView.visibility = View.VISIBLE }

    // ── при первом запуске просим ник и отмечаем install на сервере ──
    private fun firstRun() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        box.addView(tv(
            "Для работы лаунчера на сервер Eclips отправляются: твой ник, анонимный ID установки, " +
            "модель устройства, версия Android и IP-адрес. Это нужно для статистики и защиты приглашений " +
            "от накрутки. Отключить отправку нельзя.\n\nУкажи свой ник в игре:",
            14f, TXT, false
        ))
        val nick = field("Ник в игре", "", InputType.TYPE_CLASS_TEXT)
        box.addView(nick)
        // Not cancelable, so the dialog closes only through a valid nick.
        val dlg = AlertDialog.Builder(this)
            .setTitle("Добро пожаловать")
            .setView(box)
            .setCancelable(false)
            .setPositiveButton("Продолжить", null)
            .create()
        // show() must come before getButton, which returns null until the dialog is shown.
        dlg.show()
        // свой слушатель на кнопке, чтобы окно не закрывалось при невалидном нике
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The typed text is cleaned before the check, so it is judged by what remains after
            // control characters and § are removed.
            val n = clean(nick.text.toString())
            if (!validNick(n)) {
                toast("Введи ник от 3 до 32 символов")
                return@setOnClickListener
            }
            // nickT starts the 30-day window that settings() checks before the nick can change.
            store.nick = n
            store.nickT = System.currentTimeMillis()
            dlg.dismiss()
            // The install report goes out only after a valid nick is stored, and it carries that
            // nick.
            sendInstall()
        }
    }

    // применить ник, который вернул сервер
    private fun syncNick(o: JSONObject?) {
        // o is null when Net's request or parse failed. That, or a missing "nick", gives "" and
        // changes nothing.
        val n = o?.optString("nick", "") ?: ""
        // A server-supplied nick replaces the local one only if it is non-empty and different.
        // nickT is left as it is.
        if (n.isNotEmpty() && n != store.nick) store.nick = n
    }

    /**
     * Sends an "install" event with no extra fields. The reply arrives on the main thread and goes
     * to syncNick.
     */
    private fun sendInstall() = Net.post(store, "install", emptyMap()) { syncNick(it) }

    /**
     * The tick is removed before it is posted, so repeated resumes still leave a single one-second
     * loop running.
     */
    override fun onResume() { super.onResume(); running = true; ui.removeCallbacks(tick); ui.post(tick) }
    /**
     * Pings already on the pool still finish, store their status and post their results.
     */
    override fun onPause() { super.onPause(); running = false; ui.removeCallbacks(tick) }
    /**
     * shutdownNow stops the pool, and queued pings never run.
     */
    override fun onDestroy() { super.onDestroy(); pool.shutdownNow() }

    /**
     * The loop keeps running while the menu is shown but refreshes only on screen 1.
     */
    private val tick = object : Runnable {
        override fun run() {
            // A tick that was already queued when onPause ran stops here instead of rescheduling
            // itself.
            if (!running) return
            if (screen == 1) refreshAll()
            ui.postDelayed(this, 1000)
        }
    }

    /**
     * Called by tick and by showList. Each server gets at most one ping per call, and results
     * return through status and a partial rebind.
     */
    private fun refreshAll() {
        for (s in list.toList()) {
            // At most one ping per server id is in flight. The tick runs every second, and a
            // server whose previous ping has not returned is skipped instead of queued again.
            if (busy.putIfAbsent(s.id, true) != null) continue
            // Host and port are copied on the main thread because edit() changes the Srv's fields
            // in place while the pool thread may still be running.
            val id = s.id; val host = s.host; val port = s.port
            // Runs on a pool thread. It touches only the copied values and the concurrent maps,
            // never list.
            pool.execute {
                // Each call blocks until a reply or the socket timeout, so each of the four
                // threads handles one server at a time.
                val r = Pinger.ping(host, port)
                // The result is stored before the busy flag is cleared, so the next ping for this
                // id cannot start until this one's result is in. A slower, older result therefore
                // never overwrites a newer one.
                status[id] = r
                busy.remove(id)
                ui.post {
                    // The position is looked up by id when the result arrives, because the row may
                    // have moved or been deleted since the ping started. -1 means it is gone. Rows
                    // are not rebound during a drag, so the dragged holder stays put.
                    val pos = list.indexOfFirst { it.id == id }
                    // Payload 1 only marks a partial update. onBindViewHolder ignores payloads and
                    // rebinds the whole row.
                    if (pos >= 0 && !dragging) adapter.notifyItemChanged(pos, 1)
                }
            }
        }
    }

    /**
     * Identifies the pinned entry by id alone, which matches Store re-creating it under that id.
     */
    private fun official(s: Srv) = s.id == OFFICIAL_ID

    /**
     * Any failure to start the view intent, such as no app handling the scheme, shows the
     * not-found toast.
     */
    private fun openUri(u: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }
        catch (e: Exception) { toast("Minecraft не найден на телефоне") }
    }

    /**
     * Only the name is URI-encoded. Host and port are appended raw as host:port after the |
     * separator.
     */
    private fun addUri(s: Srv) =
        "minecraft://?addExternalServer=${Uri.encode(s.name)}|${s.host}:${s.port}"

    // главное действие: с галкой «Прямой запуск» открыть сразу, иначе добавить в список
    private fun launch(s: Srv) {
        // A "join" event is reported only for the official entry, with no callback, before the
        // game is opened.
        if (official(s)) Net.post(store, "join", emptyMap(), null)
        // direct defaults to true in Store, so a fresh install connects directly. The host is
        // encoded here and the port is not.
        if (store.direct) openUri("minecraft://connect/?serverUrl=${Uri.encode(s.host)}&serverPort=${s.port}")
        else openUri(addUri(s))
    }

    /**
     * A match is started as an explicit intent inside this same package.
     */
    private fun openAi() {
        try {
            // Looks for an activity in this package whose class name ends in ".MainActivity". Any
            // failure only shows a toast.
            val act = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                .activities?.firstOrNull { it.name.endsWith(".MainActivity") }?.name
            if (act != null) startActivity(Intent().setClassName(packageName, act))
            else toast("ИИ помощник недоступен")
        } catch (e: Exception) { toast("Не удалось открыть ИИ помощника") }
    }

    /**
     * The text view starts empty and is filled by the first CountdownRunnable run.
     */
    private fun events() {
        val msg = tv("", 16f, TXT, false).apply { setPadding(dp(24), dp(12), dp(24), dp(4)) }
        // Reposts itself every second while the dialog is open. The dismiss listener stops it.
        val refresh = CountdownRunnable(msg, this)
        val d = AlertDialog.Builder(this)
            .setTitle("События")
            .setView(msg)
            .setPositiveButton("Закрыть", null)
            .create()
        // Any dismissal, whether the button or back, removes the pending run. Otherwise the
        // runnable would keep reposting itself after the dialog is gone.
        d.setOnDismissListener { ui.removeCallbacks(refresh) }
        d.show()
        // Posted after show, so the first fill happens on the next main-loop pass.
        ui.post(refresh)
    }

    /**
     * One save handler applies the nick change, the direct-launch flag and a report. The dialog
     * closes whatever the nick outcome.
     */
    private fun settings() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        // Prefilled with the stored nick, so an unedited field normally equals store.nick and
        // skips both nick checks.
        val nick = field("Твой ник в игре", store.nick, InputType.TYPE_CLASS_TEXT)
        val note = tv("Ник можно менять раз в 30 дней.", 12f, SUB, false)
        val direct = CheckBox(this).apply {
            text = "Прямой запуск. Выключи, если игра не подключается: тогда сервер будет добавляться в список игры"
            isChecked = store.direct
        }
        box.addView(nick); box.addView(note); box.addView(direct)
        AlertDialog.Builder(this)
            .setTitle("Настройки")
            .setView(box)
            .setPositiveButton("Сохранить") { _, _ ->
                val n = clean(nick.text.toString())
                if (n != store.nick) {
                    // An invalid or too-early nick only shows a toast. The checkbox below is still
                    // saved and sendInstall still runs.
                    if (!validNick(n)) { toast("Ник: от 3 до 32 символов"); }
                    else if (System.currentTimeMillis() - store.nickT >= NICK_DAYS * 24 * 3600 * 1000) {
                        // Reached only after the window has passed. A nick set 29 days ago is 2
                        // 505 600 000 ms old, under the 2 592 000 000 limit, so it gets the toast
                        // instead.
                        store.nick = n; store.nickT = System.currentTimeMillis()
                    } else toast("Ник можно менять раз в 30 дней")
                }
                store.direct = direct.isChecked
                // Runs on every save, so the server gets the current nick, and its reply may
                // replace it through syncNick.
                sendInstall()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ── плакат приглашений: полоса-прогресс + большая кнопка копирования ссылки ──
    private fun inviteShape(colors: IntArray, radiusDp: Int, strokeColor: Int): GradientDrawable {
        // Horizontal gradient of the given colours, so the same colour twice gives a flat fill. A
        // transparent strokeColor means no outline.
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply {
            cornerRadius = dp(radiusDp).toFloat()
            if (strokeColor != Color.TRANSPARENT) setStroke(dp(1), strokeColor)
        }
    }

    /**
     * Large centred label on the given background, dimmed to 75% alpha while pressed.
     */
    private fun bigButton(label: String, color: Int, bg: GradientDrawable): TextView =
        tv(label, 16f, color, true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(15), dp(16), dp(15))
            background = bg
            setOnTouchListener { v, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) v.alpha = 0.75f
                if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) v.alpha = 1f
                // Returning false leaves the event unconsumed, so the click listener still fires.
                // The alpha change is only press feedback.
                false
            }
        }

    /**
     * The layout params are set before addView, so addView uses them.
     */
    private fun gap(v: View, t: Int): View { v.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(t) }; return v }

    /**
     * Builds the invite dialog with the link block hidden, shows it, then requests "promo_status".
     * render fills or hides the block from each reply, and the refresh button repeats the request.
     */
    private fun invite() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }

        // Starts as a loading message. render replaces it with either the reward text or a problem
        // message.
        val title = tv("Загрузка…", 15f, TXT, false)
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val progress = tv("", 14f, SUB, false).apply { gravity = Gravity.CENTER }
        val linkLbl = tv("", 14f, GREEN, false).apply {
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(14), dp(12), dp(14))
            setTextIsSelectable(true)
            background = inviteShape(intArrayOf(CARD, CARD), 14, 0xFF2F4A3A.toInt())
        }
        val copyBtn = bigButton(
            "📋  Скопировать ссылку", 0xFF08150E.toInt(),
            inviteShape(intArrayOf(GREEN, 0xFF2BB673.toInt()), 16, Color.TRANSPARENT)
        )
        val shareBtn = bigButton(
            "Поделиться", TXT, inviteShape(intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT), 16, GREEN)
        )
        val refreshBtn = bigButton(
            "Обновить", TXT, inviteShape(intArrayOf(CARD, CARD), 16, GRAY)
        )

        // gap gives each view a top margin through its layout params, spacing the blocks 6 to 14dp
        // apart.
        root.addView(title); root.addView(gap(bar, 14)); root.addView(gap(progress, 6))
        root.addView(gap(linkLbl, 14)); root.addView(gap(copyBtn, 12))
        root.addView(gap(shareBtn, 10)); root.addView(gap(refreshBtn, 12))

        // блок ссылки прячется, пока сервер не ответил успехом; показываем только причину
        val linkViews = listOf<View>(bar, progress, linkLbl, copyBtn, shareBtn)
        // title and refreshBtn stay visible, so a failed request can still be retried.
        linkViews.forEach { it.visibility = View.GONE }

        // This is the link from the latest successful render. The copy and share listeners read it
        // at click time, and their buttons stay hidden until it has been set.
        var link = ""
        // A single shared instance, so the copy handler can cancel the pending restore before
        // posting again.
        val restoreCopy = Runnable { copyBtn.text = "📋  Скопировать ссылку" }

        // A problem hides the whole link block again, even if an earlier reply had shown it.
        fun showProblem(msg: String) {
            title.text = msg
            linkViews.forEach { it.visibility = View.GONE }
        }
        // вся раскладка по ответу сервера
        fun render(r: JSONObject?) {
            // r is null when Net could not connect, or when the body did not parse as JSON.
            if (r == null) { showProblem("Нет связи с сервером. Попробуй позже."); return }
            if (!r.optBoolean("ok", false)) { showProblem(r.optString("msg", "").ifEmpty { "Сервер не принял запрос. Попробуй позже." }); return }
            // A reply without "need" counts as the older server format and hides the link block.
            if (!r.has("need")) {
                showProblem("На сервере стоит старая версия приглашений. Сообщи администрации."); return
            }
            // The reward text names this server-side nick, so an empty one stops here until it is
            // set in settings.
            val nick = r.optString("nick", "")
            if (nick.isEmpty()) { showProblem("Сначала укажи свой ник в настройках (шестерёнка в меню)."); return }
            link = r.optString("link", "")
            val code = r.optString("myCode", "")
            // The code itself is not shown, but both it and the link must be present before
            // anything is displayed.
            if (code.isEmpty() || link.isEmpty()) {
                showProblem("Приглашения пока не настроены. Попробуй позже."); return
            }
            // need is clamped to at least 1, so the modulo below can never divide by zero.
            // Negative counts are clamped to 0.
            val need = max(1, r.optInt("need", 3)); val inv = max(0, r.optInt("invited", 0))
            // Missing fields fall back to one reward of 15 000 coins. earned defaults to 0 and is
            // shown only when positive.
            val maxRew = r.optInt("maxRewards", 1); val per = r.optLong("rewardOwner", 15000L)
            val earned = r.optLong("earned", 0L)
            // Done once every reward is filled. With need 3 and maxRewards 2, done is reached at 6
            // invites. If maxRewards is 0 or less, done is never reached and the bar keeps
            // cycling.
            val done = maxRew > 0 && inv >= maxRew * need
            // Progress within the current reward. With need 3, 4 invites gives cur 1.
            val cur = if (done) need else inv % need
            // With need 3 and rewardOwner 15000, this reads "3 чел." and "15 000 монет".
            title.text = buildString {
                append("Отправь ссылку друзьям. Когда ").append(need)
                append(" чел. перейдут по ней и скачают лаунчер, ты получишь ").append(coins(per)).append(" монет.")
                append("\n\nНаграда придёт на ник: ").append(r.optString("nick", ""))
                if (earned > 0) append("\nУже получено: ").append(coins(earned)).append(" монет")
            }
            // полоса из need квадратиков; готово — просто всё зелёное
            bar.removeAllViews()
            // Segments are only drawn for need up to 10. Above that the bar stays empty and only
            // the progress text shows the count.
            if (need <= 10) for (i in 0 until need) {
                // Each segment takes an equal share of the bar width. Segments before cur are
                // green, so cur 1 of 3 fills only the first, and when done cur equals need and
                // fills all.
                val seg = View(this).apply {
                    val c = if (i < cur) GREEN else 0xFF2A342E.toInt()
                    background = inviteShape(intArrayOf(c, c), 5, Color.TRANSPARENT)
                }
                bar.addView(seg, LinearLayout.LayoutParams(0, dp(10), 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
            }
            // When done, the total invite count is shown, which can exceed the required total, for
            // example 7 after 6 were needed.
            progress.text = if (done) "Все приглашения набраны: $inv 🎉"
                            else "Скачали по ссылке: $cur из $need"
            linkLbl.text = link
            linkViews.forEach { it.visibility = View.VISIBLE }
            refreshBtn.text = "Обновить"
        }
        // syncNick runs before render, so a nick in the reply is stored even when render then
        // shows a problem.
        fun refresh() {
            Net.post(store, "promo_status", emptyMap()) { r -> syncNick(r); render(r) }
        }

        copyBtn.setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Ссылка Eclips", link))
            // короткая обратная связь прямо на кнопке
            copyBtn.text = "✓  Ссылка скопирована"
            // The pending restore is removed before posting a new one, so repeated taps restart
            // the 2-second timer.
            ui.removeCallbacks(restoreCopy); ui.postDelayed(restoreCopy, 2000)
        }

        shareBtn.setOnClickListener {
            // The message embeds link as it stands at tap time. The chooser offers every app that
            // accepts plain text.
            val msg = "Играй со мной на сервере Eclips! Скачай лаунчер по моей ссылке: $link"
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, msg)
            }
            try {
                // A failure to start the chooser becomes a toast instead of an exception.
                startActivity(Intent.createChooser(intent, "Поделиться"))
            } catch (e: Exception) {
                toast("Не удалось открыть меню «Поделиться»")
            }
        }

        refreshBtn.setOnClickListener { refresh() }

        // A ScrollView keeps the whole block reachable on short screens. The dialog is shown
        // before the first request is sent.
        ScrollView(this).apply { addView(root) }.let {
            AlertDialog.Builder(this).setTitle("Пригласи друзей").setView(it)
                .setPositiveButton("Закрыть", null).show()
        }
        refresh()
    }

    /**
     * Long-press menu. The official entry offers only adding to the game's list, so it cannot be
     * edited or deleted.
     */
    private fun menu(s: Srv) {
        if (official(s)) {
            AlertDialog.Builder(this).setTitle(s.name)
                .setItems(arrayOf("Добавить в список игры")) { _, _ -> openUri(addUri(s)) }
                .show()
            return
        }
        AlertDialog.Builder(this).setTitle(s.name)
            .setItems(arrayOf("Добавить в список игры", "Изменить", "Удалить")) { _, i ->
                when (i) {
                    // Item indices follow the order of the array above.
                    0 -> openUri(addUri(s))
                    1 -> edit(s)
                    // Deletion asks again. On confirm it drops the entry and its status, saves,
                    // and rebinds every row.
                    2 -> AlertDialog.Builder(this)
                        .setMessage("Удалить «${s.name}»?")
                        .setPositiveButton("Удалить") { _, _ ->
                            list.remove(s); status.remove(s.id); store.save(list); adapter.notifyDataSetChanged()
                        }
                        .setNegativeButton("Отмена", null).show()
                }
            }.show()
    }

    /**
     * Adds when s is null. Otherwise it edits s in place and keeps its id, so the row stays under
     * the same key in status and busy.
     */
    private fun edit(s: Srv?) {
        // The 30-server cap applies only to new entries. Editing is still possible at the cap.
        if (s == null && list.size >= MAX_SERVERS) { toast("Максимум 30 серверов"); return }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        val name = field("Название", s?.name ?: "", InputType.TYPE_CLASS_TEXT)
        val host = field("IP или адрес", s?.host ?: "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        // A new entry's port field starts at 19132.
        val port = field("Порт (19132)", s?.port?.toString() ?: "19132", InputType.TYPE_CLASS_NUMBER)
        val note = field("Заметка (необязательно)", s?.note ?: "", InputType.TYPE_CLASS_TEXT)
        box.addView(name); box.addView(host); box.addView(port); box.addView(note)

        val d = AlertDialog.Builder(this)
            .setTitle(if (s == null) "Новый сервер" else "Изменить сервер")
            .setView(box)
            .setPositiveButton("Сохранить", null)
            .setNegativeButton("Отмена", null)
            .create()
        // The dialog is shown first so getButton returns the button. The own listener keeps the
        // dialog open when the input fails validation.
        d.show()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The name is only trimmed here. Its length must then be 1 to 30.
            val n = name.text.toString().trim()
            // All spaces are removed from the address, not just the ends.
            val h = host.text.toString().trim().replace(" ", "")
            // An empty or non-numeric port falls back to 19132 instead of failing validation.
            val p = port.text.toString().trim().toIntOrNull() ?: 19132
            // Limits are name 1 to 30 characters, host 1 to 100 after removing spaces, and port 1
            // to 65535. A port of 70000 is rejected, while a blank one became 19132 above.
            if (n.isEmpty() || n.length > 30 || h.isEmpty() || h.length > 100 || p !in 1..65535) {
                toast("Проверь название, адрес и порт (1-65535)"); return@setOnClickListener
            }
            // Host is compared case-insensitively, together with the port. The !== excludes the
            // entry being edited, by identity, so saving it unchanged is allowed.
            if (list.any { it !== s && it.host.equals(h, true) && it.port == p }) {
                toast("Такой сервер уже есть в списке"); return@setOnClickListener
            }
            // The note is cut to 60 characters without a warning.
            val noteText = note.text.toString().trim().take(60)
            if (s == null) {
                // A random UUID gives the new entry its own key for status and busy.
                list.add(Srv(UUID.randomUUID().toString(), n, h, p, noteText))
            } else {
                // The existing object is changed in place, which is why refreshAll copies host and
                // port before each ping.
                s.name = n; s.host = h; s.port = p; s.note = noteText
                // The old address's status is dropped, so the row shows "Проверка…" until the new
                // address is pinged.
                status.remove(s.id)
            }
            // Saved at once. Store.save drops the official entry from what it writes.
            store.save(list)
            adapter.notifyDataSetChanged()
            d.dismiss()
        }
    }

    /**
     * Binds list entries by position and takes each one's St from status by id.
     */
    inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun getItemCount() = list.size
        /**
         * Each row is built in code: handle, then a column with the dot/name/ping line, the
         * address, the status line and the note.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val row = LinearLayout(this@LauncherActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = GradientDrawable().apply { setColor(CARD); cornerRadius = dp(14).toFloat() }
                setPadding(dp(6), dp(12), dp(14), dp(12))
                // The item root needs RecyclerView.LayoutParams. 5dp top and bottom margins put
                // 10dp between cards.
                layoutParams = RecyclerView.LayoutParams(-1, -2).apply { setMargins(0, dp(5), 0, dp(5)) }
            }
            val handle = tv("≡", 24f, SUB, true).apply { setPadding(dp(10), dp(6), dp(12), dp(6)) }
            row.addView(handle)
            val col = LinearLayout(this@LauncherActivity).apply { orientation = LinearLayout.VERTICAL }
            val line = LinearLayout(this@LauncherActivity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val dot = View(this@LauncherActivity).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(GRAY) }
            }
            line.addView(dot, LinearLayout.LayoutParams(dp(12), dp(12)).apply { rightMargin = dp(8) })
            val name = tv("", 17f, TXT, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            line.addView(name, LinearLayout.LayoutParams(0, -2, 1f))
            val ping = tv("", 13f, SUB, false)
            line.addView(ping)
            val addr = tv("", 13f, SUB, false)
            val info = tv("", 14f, TXT, false)
            val note = tv("", 12f, SUB, false).apply { setTypeface(null, Typeface.ITALIC) }
            col.addView(line); col.addView(addr); col.addView(info); col.addView(note)
            row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
            val vh = VH(row, handle, dot, name, ping, addr, info, note)
            // bindingAdapterPosition is -1 while the adapter is changing, so taps at that moment
            // are ignored.
            row.setOnClickListener { vh.bindingAdapterPosition.takeIf { it >= 0 }?.let { pos -> launch(list[pos]) } }
            row.setOnLongClickListener { vh.bindingAdapterPosition.takeIf { it >= 0 }?.let { pos -> menu(list[pos]) }; true }
            // ACTION_DOWN on the handle starts the drag at once for any row but the first.
            // Returning false leaves the event unconsumed.
            handle.setOnTouchListener { _, e ->
                if (e.actionMasked == MotionEvent.ACTION_DOWN && vh.bindingAdapterPosition > 0) {
                    dragging = true; helper.startDrag(vh)
                }; false
            }
            return vh
        }

        /**
         * Handles both full binds and the partial updates from ping results. It sets every view
         * each time, because holders are reused across rows.
         */
        override fun onBindViewHolder(h: VH, i: Int) {
            val s = list[i]
            val st = status[s.id]
            // The star follows the official id, not the row position.
            h.handle.text = if (official(s)) "★" else "≡"
            h.name.text = s.name
            h.addr.text = "${s.host}:${s.port}"
            // Each holder creates its own GradientDrawable, so setColor changes only this row's
            // dot.
            val dot = h.dot.background as GradientDrawable
            when {
                // No status yet means this server has not been pinged since it was added or
                // edited.
                st == null -> { dot.setColor(GRAY); h.ping.text = ""; h.info.text = "Проверка…" }
                st.online -> {
                    dot.setColor(GREEN)
                    // Round trip measured by Pinger, in whole milliseconds.
                    h.ping.text = "${st.ping} мс"
                    // § plus the next character is a Minecraft formatting code, so "§aHello" is
                    // shown as "Hello".
                    val clean = st.motd.replace(Regex("§."), "").trim()
                    // With 5 players, max 20 and motd "§aHi", this shows "Онлайн: 5 / 20  •  Hi".
                    // An empty cleaned motd drops the separator.
                    h.info.text = "Онлайн: ${st.players} / ${st.max}" + if (clean.isNotEmpty()) "  •  $clean" else ""
                }
                else -> { dot.setColor(RED); h.ping.text = ""; h.info.text = "Оффлайн" }
            }
            h.note.text = s.note
            // GONE for an empty note, so rows without notes take no extra height.
            h.note.visibility = if (s.note.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
