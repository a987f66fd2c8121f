/*
 * Builds LauncherActivity with a nick already stored and lets 2 s of looper time pass the splash.
 * It then checks two things on the main menu. The events dialog must print countdowns that match
 * next-event times worked out from the real clock in Moscow time, and its text must refresh only
 * while the dialog shows. The AI assistant button must start another app's activity.
 */
package ru.drarilio.launcher

import android.widget.TextView
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9 and 10: the events countdown in Moscow time, the AI assistant. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val a = Robolectric.buildActivity(LauncherActivity::class.java).setup().get().also { Store(it).nick = "Alex"; idle(2000) }

    @Test
    fun eventsCountDownInMoscowTime() {
        a.window.decorView.find("События")!!.performClick(); idle(0)
        val d = dialog()
        val msg = d.view.views().filterIsInstance<TextView>().single { it.text.startsWith("Лунный сундук") }
        val now = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.of("Europe/Moscow"))
        val chest = now.truncatedTo(ChronoUnit.HOURS).plusHours(1)
        // The boss event is at today's 18:30 if that is still ahead, otherwise at tomorrow's; at
        // 19:00, for example, it is 23.5 h away.
        val boss = now.truncatedTo(ChronoUnit.DAYS).withHour(18).withMinute(30).let { if (it > now) it else it.plusDays(1) }
        // Each countdown is folded from its colon-separated parts into seconds, so "01:02:03"
        // gives (1*60+2)*60+3 = 3723.
        val left = Regex("Осталось: ([\\d:]+)").findAll(msg.text).map { m -> m.groupValues[1].split(":").fold(0L) { s, p -> s * 60 + p.toLong() } }.toList()
        assertTrue(msg.text.contains("Босс-ивент"))
        assertEquals(2, left.size)
        // the clock is real: the test reads it a moment after the dialog did
        listOf(chest, boss).zip(left).forEach { (at, l) -> assertTrue("$at $l", ChronoUnit.SECONDS.between(now, at) - l in -1..1) }

        // Blanking the text and idling 1 s shows the dialog rewrites it on a timer; after dismiss,
        // 3 s of idle must leave it blank, so the timer stops with the dialog.
        msg.text = ""
        idle(1000)
        assertTrue(msg.text.startsWith("Лунный сундук"))
        d.dismiss()
        msg.text = ""
        idle(3000)
        assertEquals("", msg.text.toString())
    }

    @Test
    fun aiAssistantOpensMainActivity() {
        a.window.decorView.find("ИИ помощник")!!.performClick()
        assertEquals("ru.drarilio.serverhub.MainActivity", shadowOf(a).nextStartedActivity.component!!.className)
    }
}
