/*
 * The README's start command: does the host's part and no more. It starts the app's launcher
 * activity through its launcher intent in Robolectric, keeps it running for a moment and prints
 * what its screen then shows. It is no test; its name keeps it out of the test run.
 */
package com.melredor.app001

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        println("Started ${activity.javaClass.simpleName}")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog:")
            dialog.window!!.decorView.allViews().filterIsInstance<TextView>().forEach { println("  ${it.text}") }
        }
        val page = activity.window.decorView.allViews().filterIsInstance<WebView>().firstOrNull()
        println("WebView page: ${page?.let { shadowOf(it).lastLoadedUrl } ?: "none loaded"}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
