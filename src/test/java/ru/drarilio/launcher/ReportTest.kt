/*
 * Runs LauncherActivity against a loopback ReportServer and checks the reports it sends and the
 * dialogs built on the server's replies. The server's address reaches the app through the
 * eclips.endpoint property, which start() sets before the activity is built and stop() clears.
 * Replies arrive on other threads, so assertions about the server wait in until() rather than
 * after a fixed idle. Covered are the install report, the first-run nick rules, the
 * once-in-30-days nick change in settings, and the invite poster with its two failure messages.
 */
package ru.drarilio.launcher

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.ServerSocket
import java.net.URL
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
import org.robolectric.shadows.ShadowToast
import ru.drarilio.stubs.ReportServer

/** Jobs 1 (install report), 2, 7 and 8 against the report server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    /**
     * A var so that one test can close it and put a server expecting another key in its place.
     */
    private var server = ReportServer()
    /**
     * Presets and reads the nick and settings from outside the activity.
     */
    private val store = Store(RuntimeEnvironment.getApplication())

    @After
    fun stop() { server.close(); System.clearProperty("eclips.endpoint") }

    private fun start(nick: String): LauncherActivity {
        System.setProperty("eclips.endpoint", server.endpoint)
        // An empty nick leaves the store as it was, so the activity starts as a first run.
        if (nick.isNotEmpty()) store.nick = nick
        return Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
    }

    /**
     * Polls until the server holds a report with event e and this nick, for at most 500 rounds of
     * 20 ms.
     */
    private fun reported(e: String, nick: String) =
        until("$e of $nick") { server.reports.any { it.optString("e") == e && it.optString("nick") == nick } }

    /**
     * idle(0) runs the work the click queued on the main looper before the caller asserts.
     */
    private fun positive(d: AlertDialog) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0) }

    @Test
    fun returningUserReportsInstallAtOnce() {
        start("Alex")
        reported("install", "Alex")
    }

    @Test
    fun firstRunTakesValidNickOnly() {
        start("")
        idle(2000)
        val d = dialog(); val field = d.view.views().filterIsInstance<EditText>().single()
        field.setText("ab"); positive(d)
        assertTrue(d.isShowing)
        assertEquals("Введи ник от 3 до 32 символов", ShadowToast.getTextOfLatestToast())
        // Surrounding spaces, the § sign and the control character must be stripped, leaving the
        // valid 4-character nick Alex.
        field.setText(" §Alex\u0007 "); positive(d)
        assertFalse(d.isShowing)
        assertEquals("Alex", store.nick)
        assertTrue(store.nickT > 0)
        reported("install", "Alex")
    }

    @Test
    fun settingsChangeNickOnceIn30Days() {
        val a = start("Alex")
        fun save(nick: String, direct: Boolean) {
            a.window.decorView.find("\u2699\uFE0E")!!.performClick()
            val d = dialog()
            d.view.views().filterIsInstance<EditText>().single().setText(nick)
            d.view.views().filterIsInstance<CheckBox>().single().isChecked = direct
            positive(d)
        }
        // A change time of now makes even the valid Bobby wait 30 days; moving it 31 days back
        // (31*24*3600*1000 ms) lets the same save through.
        store.nickT = System.currentTimeMillis()
        save("ab", true)
        assertEquals("Ник: от 3 до 32 символов", ShadowToast.getTextOfLatestToast())
        save("Bobby", false)
        assertEquals("Ник можно менять раз в 30 дней", ShadowToast.getTextOfLatestToast())
        assertEquals("Alex", store.nick)
        // The rejected save that ticked the box must not have switched direct on.
        assertFalse(store.direct)
        store.nickT = System.currentTimeMillis() - 31L * 24 * 3600 * 1000
        save("Bobby", false)
        assertEquals("Bobby", store.nick)
        reported("install", "Bobby")
    }

    @Test
    fun invitePosterCountsTheLinkAndSyncsNick() {
        val a = start("Alex")
        reported("install", "Alex")
        store.nick = "" // the server's nick comes back through syncNick
        a.window.decorView.find("Поделиться и получить награду")!!.performClick()
        val d = dialog().view
        until("poster") { d.shows("Скачали по ссылке: 0 из 3") }
        assertEquals("Alex", store.nick)
        val link = d.views().filterIsInstance<TextView>().single { it.text.startsWith("http://") }.text.toString()
        // Fetching the link once counts one download on the server, which the refresh must then
        // show as 1 of 3.
        assertEquals("Eclips launcher", URL(link).readText())
        d.find("Обновить")!!.performClick()
        until("one came") { d.shows("Скачали по ссылке: 1 из 3") }
        assertTrue(d.has("15 000 монет") && d.has("Награда придёт на ник: Alex"))

        d.find("📋  Скопировать ссылку")!!.performClick()
        val clip = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clip.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(d.shows("✓  Ссылка скопирована"))
        // After 2 s the copy button must show its own label again.
        idle(2000)
        assertTrue(d.shows("📋  Скопировать ссылку"))

        d.find("Поделиться")!!.performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the share intent in EXTRA_INTENT, and its text must end with the
        // invite link.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
    }

    @Test
    fun inviteShowsWhyThereIsNoPoster() {
        // A server whose key differs from the default Net.KEY refuses every report with ok false
        // and this message, and the dialog must show it without a share button.
        server.close(); server = ReportServer(key = "другой")
        val a = start("Alex")
        a.window.decorView.find("Поделиться и получить награду")!!.performClick()
        until("refused") { dialog().view.shows("Неверный ключ") }
        assertFalse(dialog().view.shows("Поделиться"))
        // The port of a just-closed ServerSocket has nothing listening, so the refresh must report
        // no connection.
        System.setProperty("eclips.endpoint", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/laun")
        dialog().view.find("Обновить")!!.performClick()
        until("no connection") { dialog().view.shows("Нет связи с сервером. Попробуй позже.") }
    }
}
