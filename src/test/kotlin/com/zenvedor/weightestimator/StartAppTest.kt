/*
 * Launches the app the way the system does: the package's launch intent names the launcher
 * activity, which is built, run until visible and polled until its menu shows. The test passes
 * only if that activity is Begin and the visible texts include Start weighing, Settings and Info.
 */
package com.zenvedor.weightestimator

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The README's start command: Android's way in, the manifest's launcher activity, and what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    /**
     * Collects the text of each visible TextView in pre-order; a view that is not visible ends its
     * subtree, so texts under a hidden group are left out.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launcherStartsAndShowsItsMenu() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        var shown = texts(activity.window.decorView)
        // No ad service answers here, so the menu follows the ad's refusal.
        repeat(150) {
            if (shown.size > 1) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            shown = texts(activity.window.decorView)
        }
        println("${launcher.simpleName} shows: $shown")
        assertEquals(Begin::class.java, launcher)
        assertTrue(shown.containsAll(listOf("Start weighing", "Settings", "Info")))
    }
}
