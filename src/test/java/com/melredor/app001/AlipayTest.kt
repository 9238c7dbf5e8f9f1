/*
 * Drives the Alipay pay and auth flows as the page would: it posts channel messages to the bridge,
 * catches the link or dialog the app opens, returns through a new intent or a callback address,
 * and reads the script the app evaluated to answer the page.
 */
package com.melredor.app001

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.URLDecoder
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class AlipayTest {
    /**
     * The order text mixes spaces, *, ~, +, / and =, so any re-encoding on its way into the link
     * shows when the decoded payload is compared with it.
     */
    private val orderInfo = "app_id=2021000000000001&method=alipay.trade.app.pay&biz_content={\"subject\":\"a b*c~d\"}&sign=ab+c/d=="

    private fun launchWithAlipay(): ActivityController<MainActivity> = launchMain().also {
        // Registers a package under Alipay's name so the pay path finds Alipay installed;
        // launchMain alone leaves it absent.
        shadowOf(it.get().packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
    }

    /** Posts a pay message and returns the link that was opened in Alipay. */
    private fun pay(activity: MainActivity, id: String): Uri {
        activity.bridge.postMessage(JSONObject().put("channel", "alipay").put("id", id).put("action", "pay").put("orderInfo", orderInfo).toString())
        // Idles the looper until a started activity is queued, rather than assuming one idle is
        // enough; nextStarted then takes that intent off the queue.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return activity.nextStarted()!!.data!!
    }

    private fun returnFromAlipay(controller: ActivityController<MainActivity>, query: String): String {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("chaowuyoupin://safepay/?$query")))
        idle()
        return controller.get().lastScript!!
    }

    @Test
    fun payOpensAlipayLinkHoldingOrderInfoUnchanged() {
        val link = pay(launchWithAlipay().get(), "p1").toString()
        assertTrue(link, link.startsWith("alipay://alipayclient/?"))
        // Everything after the ? is one URL-encoded JSON object, and decoding it must give back
        // orderInfo exactly as posted.
        val payload = JSONObject(URLDecoder.decode(link.substringAfter('?'), "UTF-8"))
        assertEquals("SafePay", payload.getString("requestType"))
        assertEquals(orderInfo, payload.getString("dataString"))
    }

    @Test
    fun payCallbackCancelAndMultiFieldResult() {
        val controller = launchWithAlipay()
        pay(controller.get(), "p2")
        val cancelled = returnFromAlipay(controller, "resultStatus=6001")
        assertTrue(cancelled, cancelled.contains("用户取消支付"))

        pay(controller.get(), "p3")
        // The result field is itself a query, encoded so its & and = stay inside one outer
        // parameter. The reply must show its fields as separate keys, and the sign's %2B and %25
        // must come back as + and %.
        val result = URLEncoder.encode("success=true&out_trade_no=T100&total_amount=9.00", "UTF-8")
        val paid = returnFromAlipay(controller, "resultStatus=9000&result=$result&sign=ab%2Bc%25")
        assertTrue(paid, paid.contains("\"out_trade_no\":\"T100\"") && paid.contains("\"total_amount\":\"9.00\""))
        assertTrue(paid, paid.contains("\"sign\":\"ab+c%\""))
    }

    @Test
    fun emptyOrderOrNoAlipayRepliesWithoutOpeningAlipay() {
        val activity = launchMain().get()
        // A blank orderInfo gets status 4000 and a message. p5 is a well-formed order, but no
        // Alipay package is installed here, so it also gets 4000 and nothing is started.
        activity.bridge.postMessage("""{"channel":"alipay","id":"p4","action":"pay","orderInfo":" "}""")
        idle()
        val script = activity.lastScript!!
        assertTrue(script, script.contains("\"resultStatus\":\"4000\"") && script.contains("订单参数为空"))

        activity.bridge.postMessage(JSONObject().put("channel", "alipay").put("id", "p5").put("action", "pay").put("orderInfo", orderInfo).toString())
        idleUntil { activity.lastScript!!.contains("\"p5\"") }
        assertTrue(activity.lastScript!!, activity.lastScript!!.contains("\"resultStatus\":\"4000\""))
        assertNull(activity.nextStarted())
    }

    @Test
    fun authWithoutAlipayUsesH5AddressAndResolvesAuthCode() {
        val activity = launchMain().get()
        activity.bridge.postMessage("""{"channel":"alipayAuth","id":"u1","action":"auth","authInfo":"apiname=com.alipay.account.auth&app_id=2021000000000002&scope=auth_user"}""")
        idle()
        // With no Alipay installed, auth shows a dialog that holds a WebView, and its loaded
        // address must carry the app_id from authInfo.
        val web = ShadowDialog.getLatestDialog().window!!.decorView.allViews().filterIsInstance<WebView>().first()
        val address = shadowOf(web).lastLoadedUrl
        assertTrue(address, Uri.parse(address).getQueryParameter("app_id") == "2021000000000002")

        @Suppress("DEPRECATION")
        web.webViewClient.shouldOverrideUrlLoading(web, "https://callback.example/static/alipay-auth-callback.html?auth_code=C42&state=s")
        idle()
        val script = activity.lastScript!!
        assertTrue(script, script.startsWith("window.__cwypAlipayAuthResolve(\"u1\"") && script.contains("\"auth_code\":\"C42\""))
    }
}
