/*
 * Helpers the tests share: they launch MainActivity, idle the main looper, walk the view tree, and
 * reach the bridge, the last evaluated script and started intents through Robolectric shadows.
 */
package com.melredor.app001

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity through the app's launcher intent, as the device does; with consent already given by default. */
fun launchMain(consented: Boolean = true): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // false only skips storing consent, so consent saved earlier in the same test still counts.
    if (consented) PrivacyPrefs.setConsent(app, true)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until cond holds, for work that a background thread hands back to it. */
fun idleUntil(cond: () -> Boolean) {
    // At most 200 rounds with a 10 ms sleep in each, about two seconds, before the test fails.
    repeat(200) {
        idle()
        if (cond()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * Depth first: the view itself comes before its children, which are taken in child order.
 */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

fun View.textView(text: String): TextView? = allViews().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

val Activity.webView: WebView get() = window.decorView.allViews().filterIsInstance<WebView>().first()

val MainActivity.bridge: JsBridge get() = shadowOf(webView).getJavascriptInterface("CwypAndroidBridge") as JsBridge

/**
 * Only the latest script is kept, so tests that expect no reply compare it with the same object as
 * before.
 */
val MainActivity.lastScript: String? get() = shadowOf(webView).lastEvaluatedJavascript

/**
 * Takes the intent off Robolectric's queue, so a second call sees the next intent or null.
 */
fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity
