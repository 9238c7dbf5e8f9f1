/*
 * Checks MainActivity's start through the launcher intent: the consent gate before the start page
 * loads, the bootstrap script run as that page starts, the splash removed on notifyH5Ready, and a
 * pay return by newIntent reaching the page's resolver.
 */
package com.melredor.app001

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun firstStartAsksConsentAndLoadsStartPageOnlyAfterAgreeing() {
        val activity = launchMain(consented = false).get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        // Has the host's WebView run its client's callbacks on each load, as a real page load does.
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks()
        // The client callbacks were switched on before agreeing, so the load that agreeing starts
        // calls onPageStarted. The last evaluated script must then be exactly the bootstrap, with
        // nothing evaluated after it.
        dialog.window!!.decorView.textView("同意并进入")!!.performClick()
        idle()
        assertEquals(activity.getString(R.string.start_url), shadowOf(activity.webView).lastLoadedUrl)
        assertNotNull(activity.bridge)
        assertTrue(activity.lastScript == JsBridge.BOOTSTRAP_JS)
    }

    @Test
    fun notifyH5ReadyRemovesSplash() {
        val activity = launchMain().get()
        val name = activity.getString(R.string.app_name)
        // The splash is found by the app-name text it shows, and after notifyH5Ready and an idle
        // it must be gone from the view tree.
        assertNotNull(activity.window.decorView.textView(name))
        activity.bridge.notifyH5Ready()
        idle()
        assertNull(activity.window.decorView.textView(name))
    }

    @Test
    fun alipayPayReturnReachesPage() {
        val controller = launchMain()
        val activity = controller.get()
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        activity.bridge.postMessage("""{"channel":"alipay","id":"a1","action":"pay","orderInfo":"method=alipay.trade.app.pay&biz_content=x"}""")
        // With Alipay installed, a queued started activity means the pay link went out, so pay a1
        // is pending before the return arrives.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("chaowuyoupin://safepay/?resultStatus=9000")))
        idle()
        val script = activity.lastScript!!
        assertTrue(script, script.startsWith("window.__cwypAlipayResolve(\"a1\""))
        assertTrue(script, script.contains("\"resultStatus\":\"9000\""))
    }
}
