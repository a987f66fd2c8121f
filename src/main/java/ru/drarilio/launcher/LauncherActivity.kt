package ru.drarilio.launcher

import android.graphics.Color
import java.util.Locale

const val APP_VERSION = "1.2.0"

const val MAX_SERVERS = 30

const val NICK_DAYS = 30L

val CARD = Color.parseColor("#1B231E")

val GREEN = Color.parseColor("#3DDC84")

val TXT = Color.parseColor("#E8F0EA")

val SUB = Color.parseColor("#9BB0A0")

val RED = Color.parseColor("#E5534B")

val GRAY = Color.parseColor("#66726A")

fun clean(s: String) = s.replace(Regex("[\\p{Cntrl}§]"), "").trim().take(32)

fun validNick(n: String) = n.length in 3..32

fun fmt(ms: Long): String {
    val s = (if (ms < 0) 0L else ms) / 1000
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec) else "%02d:%02d".format(Locale.US, m, sec)
}

fun coins(n: Long): String = "%,d".format(Locale.US, n).replace(',', ' ')

const val OFFICIAL_ID = "eclips"

const val OFFICIAL_HOST = "EclipsPE.online"

const val OFFICIAL_PORT = 19133
