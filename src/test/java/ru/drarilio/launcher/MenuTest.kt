/*
 * Starts LauncherActivity with nothing stored and checks the splash, drawn over a Glow first
 * child, then checks that 2 s of looper time replace it with the main menu and a first-run welcome
 * dialog.
 */
package ru.drarilio.launcher

import android.view.ViewGroup
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Test
    fun splashFadesOntoMenuAndFirstRunAsksNick() {
        val a = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue(root.getChildAt(0) is Glow)
        assertTrue(root.shows("ECLIPS") && root.shows("v. 1.2.0"))
        idle(2000)
        assertFalse(root.shows("ECLIPS"))
        listOf("Список серверов", "События", "Играть на Eclips").forEach { assertTrue(it, root.shows(it)) }
        assertTrue(dialog().isShowing && dialog().view.shows("Добро пожаловать"))
    }
}
