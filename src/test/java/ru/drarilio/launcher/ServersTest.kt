package ru.drarilio.launcher

import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.net.DatagramSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.drarilio.stubs.BedrockServer
import ru.drarilio.stubs.ReportServer

/** Jobs 3 to 6: the server list against Bedrock server stand-ins, add / edit / delete, reorder, play. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * The row must show 3 / 20 players and the MOTD with its §a removed.
     */
    private val bedrock = BedrockServer("§aHello", 3, 20)
    private val reports = ReportServer()
    private val store = Store(RuntimeEnvironment.getApplication())
    private lateinit var ctl: ActivityController<LauncherActivity>
    private val a get() = ctl.get()
    /**
     * Looked up on each use, because recreate() replaces the window and its RecyclerView.
     */
    private val rv get() = a.window.decorView.views().filterIsInstance<RecyclerView>().single()

    @After
    fun stop() { bedrock.close(); reports.close(); System.clearProperty("eclips.endpoint") }

    /**
     * Saved servers are written before the activity is built; after the 2 s splash the list screen
     * opens and gets 100 ms to bind its rows.
     */
    private fun start(vararg saved: Srv) {
        System.setProperty("eclips.endpoint", reports.endpoint)
        store.nick = "Alex"; store.save(saved.toList())
        ctl = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        idle(2000)
        a.window.decorView.find("Список серверов")!!.performClick()
        idle(100)
    }

    /**
     * Row numbers count the Eclips row as 0, so the n-th saved server is row(n).
     */
    private fun row(i: Int) = rv.findViewHolderForAdapterPosition(i) as VH

    private fun saved() = store.load().map { "${it.name} ${it.host}:${it.port}" }

    /**
     * Clicks a dialog list item as a tap would, building the item view through the adapter first.
     */
    private fun choose(d: AlertDialog, item: Int) {
        d.listView.performItemClick(d.listView.adapter.getView(item, null, d.listView), item, item.toLong()); idle(0)
    }

    /**
     * Fills the EditTexts in the order name, host, port, note; a dialog still showing afterwards
     * means the input was refused.
     */
    private fun add(name: String, host: String, port: String, note: String = ""): AlertDialog {
        a.window.decorView.find("+ Добавить")!!.performClick()
        val d = dialog()
        d.view.views().filterIsInstance<EditText>().zip(listOf(name, host, port, note)).forEach { (f, t) -> f.setText(t) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(100)
        return d
    }

    @Test
    fun listPingsEachRow() {
        // Binding port 0 and closing the socket gives a UDP port nothing answers on, so that row
        // must end up Оффлайн.
        val closed = DatagramSocket(0).use { it.localPort }
        start(Srv("a", "Живой", "127.0.0.1", bedrock.port, ""), Srv("b", "Мёртвый", "127.0.0.1", closed, ""))
        // The handle tells the fixed Eclips row (★) from the draggable ones (≡).
        assertEquals("★", row(0).handle.text); assertEquals("Eclips", row(0).name.text)
        assertEquals("≡", row(1).handle.text)
        until("online") { row(1).info.text == "Онлайн: 3 / 20  •  Hello" }
        assertTrue(row(1).ping.text.matches(Regex("\\d+ мс")))
        assertEquals(GREEN, (row(1).dot.background as GradientDrawable).color!!.defaultColor)
        until("offline") { row(2).info.text == "Оффлайн" }
        assertEquals(RED, (row(2).dot.background as GradientDrawable).color!!.defaultColor)

        a.window.decorView.find("\u2190")!!.performClick()
        assertTrue(a.window.decorView.shows("Играть на Eclips"))
        a.window.decorView.find("Список серверов")!!.performClick()
        // Back on the list screen returns to the menu without finishing; a second back finishes
        // the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.window.decorView.shows("Играть на Eclips") && !a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun addEditDeleteSurviveRestart() {
        start()
        val bad = add("", "127.0.0.1", "")
        assertTrue(bad.isShowing)
        assertEquals("Проверь название, адрес и порт (1-65535)", ShadowToast.getTextOfLatestToast())
        bad.dismiss()
        // An empty port becomes 19132, spaces around the host are trimmed while its case is kept,
        // and a 70-character note is cut to 60.
        assertFalse(add("Дом", " My.Host ", "", "n".repeat(70)).isShowing)
        assertEquals("Проверка…", row(1).info.text)
        assertEquals("n".repeat(60), store.load()[1].note)
        // Hosts compare without regard to case: my.host:19132 matches the saved My.Host:19132.
        assertTrue(add("Копия", "my.host", "19132").isShowing)
        assertEquals("Такой сервер уже есть в списке", ShadowToast.getTextOfLatestToast())
        dialog().dismiss()

        // The recreated activity must read the list back from the store in the same order.
        ctl.recreate(); idle(2000)
        assertEquals(listOf("Eclips EclipsPE.online:19133", "Дом My.Host:19132"), saved())
        a.window.decorView.find("Список серверов")!!.performClick(); idle(100)
        row(1).itemView.performLongClick()
        // Long-press item 1 opens the edit dialog, whose third field is the port.
        choose(dialog(), 1)
        dialog().view.views().filterIsInstance<EditText>()[2].setText("19135")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(100)
        assertEquals("Дом My.Host:19135", saved()[1])
        row(1).itemView.performLongClick()
        // Long-press item 2 asks for confirmation before deleting.
        choose(dialog(), 2)
        assertTrue(dialog().view.shows("Удалить «Дом»?"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(100)
        assertEquals(1, saved().size)

        // The Eclips row's long-press menu offers only adding it to the game's list, so it can't
        // be edited or deleted.
        row(0).itemView.performLongClick()
        assertEquals(1, dialog().listView.adapter.count)
        assertEquals("Добавить в список игры", dialog().listView.adapter.getItem(0))
    }

    @Test
    fun addStopsAt30Servers() {
        // 29 saved servers plus the Eclips row make 30, so the add button must refuse at once with
        // a toast.
        start(*Array(29) { Srv("s$it", "S$it", "h$it", 19132, "") })
        a.window.decorView.find("+ Добавить")!!.performClick()
        assertEquals("Максимум 30 серверов", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dragKeepsSlotZeroAndSavesOrder() {
        start(Srv("a", "A", "h1", 1, ""), Srv("b", "B", "h2", 2, ""))
        val helper = rv.getItemDecorationAt(0) as ItemTouchHelper
        // The callback is read by reflection from ItemTouchHelper's private mCallback field so
        // that the test can call it directly.
        val cb = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Flags 0 mean row 0 cannot be dragged, and nothing may be moved onto it; moving B from
        // row 1 to row 2 is allowed.
        assertEquals(0, cb.getMovementFlags(rv, row(0)))
        assertFalse(cb.onMove(rv, row(1), row(0)))
        assertTrue(cb.onMove(rv, row(1), row(2)))
        // clearView ends the drag, and by then the swapped order must be in the store.
        cb.clearView(rv, row(1))
        assertEquals(listOf("Eclips", "B", "A"), store.load().map { it.name })
    }

    @Test
    fun playOpensMinecraft() {
        start(Srv("a", "My Home", "127.0.0.1", 19140, ""))
        row(1).itemView.performClick()
        // With direct on, a click connects straight to the server; with it off, the server is
        // offered to the game's list instead, with its name URL-encoded.
        assertEquals("minecraft://connect/?serverUrl=127.0.0.1&serverPort=19140", shadowOf(a).nextStartedActivity.dataString)
        store.direct = false
        row(1).itemView.performClick()
        assertEquals("minecraft://?addExternalServer=My%20Home|127.0.0.1:19140", shadowOf(a).nextStartedActivity.dataString)

        a.window.decorView.find("\u2190")!!.performClick()
        store.direct = true
        // The menu's play button also connects directly, and it must send a join report carrying
        // the nick.
        a.window.decorView.find("Играть на Eclips")!!.performClick()
        assertEquals(Uri.parse("minecraft://connect/?serverUrl=EclipsPE.online&serverPort=19133"), shadowOf(a).nextStartedActivity.data)
        until("join") { reports.reports.any { it.optString("e") == "join" && it.optString("nick") == "Alex" } }
    }
}
