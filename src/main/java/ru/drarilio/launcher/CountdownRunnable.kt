/*
 * Fills the events dialog's text once a second. It shifts the clock to UTC+3, works out the time
 * left to the next full hour and to the next 18:30, and reposts itself on the activity's
 * main-thread handler.
 */
package ru.drarilio.launcher

import android.widget.TextView

internal class CountdownRunnable(val text: TextView, val activity: LauncherActivity) : Runnable {
    override fun run() {
        val now = System.currentTimeMillis() + 3 * 3600_000L // Moscow UTC+3

        // Lunar chest: fires every hour on the hour (UTC+3 == Moscow).
        val untilHour = (now / 3_600_000L + 1) * 3_600_000L - now

        // Boss event: every day at 18:30 Moscow time (15:30 UTC).
        val dayStart = (now / 86_400_000L) * 86_400_000L
        var boss = dayStart + (18 * 3600 + 30 * 60) * 1000L
        // If 18:30 has already passed today, the target moves to tomorrow. At 19:00 that leaves
        // 23.5 hours, which fmt shows as "23:30:00".
        if (now >= boss) boss += 86_400_000L

        text.text = "Лунный сундук (каждый час в :00)\n" +
                "Осталось: " + fmt(untilHour) + "\n\n" +
                "Босс-ивент (каждый день в 18:30 по МСК)\n" +
                "Осталось: " + fmt(boss - now)
        activity.ui.postDelayed(this, 1000)
    }
}
