/*
 * Lets the tests drive the UI by text. A depth-first walk of the view tree feeds exact and partial
 * text lookups. Main-looper helpers either advance paused time or poll for work done on other
 * threads. The latest dialog is taken as an AlertDialog.
 */
package ru.drarilio.launcher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers: views found by their text, main-looper time, the latest dialog. */
fun View.views(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())

fun View.find(t: String): TextView? = views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == t }

/**
 * isShown is false when the view or any of its ancestors is hidden.
 */
fun View.shows(t: String) = find(t)?.isShown == true

fun View.has(part: String) = views().filterIsInstance<TextView>().any { it.text.contains(part) }

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [ok] holds: replies and pings come from other threads. */
fun until(what: String, ok: () -> Boolean) {
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(20) }
    fail(what)
}

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

val AlertDialog.view: View get() = window!!.decorView
