/*
 * Checks the privacy flow: the consent dialog's agree and exit buttons, the agreement link opening
 * PrivacyDocActivity on its bundled asset, and the personalise switch in PrivacySettingsActivity
 * deciding what getPersonalize answers.
 */
package com.melredor.app001

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    private fun consentButton(text: String) = ShadowDialog.getLatestDialog().window!!.decorView.textView(text)!!

    @Test
    fun consentIsAskedOnceAndRemembered() {
        launchMain(consented = false)
        val asked = ShadowDialog.getLatestDialog()
        consentButton("同意并进入").performClick()
        assertTrue(PrivacyPrefs.hasConsent(RuntimeEnvironment.getApplication()))

        // consented = false does not clear the stored consent, so this second launch runs with
        // consent already given and must show no new dialog; the latest dialog is still the first.
        launchMain(consented = false)
        assertSame(asked, ShadowDialog.getLatestDialog())
    }

    @Test
    fun exitStoresNothingAndCloses() {
        val activity = launchMain(consented = false).get()
        consentButton("退出").performClick()
        assertFalse(PrivacyPrefs.hasConsent(activity))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun agreementLinkOpensDocument() {
        val activity = launchMain(consented = false).get()
        // The dialog's body is the TextView that holds styled text; of its clickable spans, the
        // one covering the bracketed agreement title is clicked, as a tap would.
        val body = ShadowDialog.getLatestDialog().window!!.decorView.allViews()
            .filterIsInstance<android.widget.TextView>().first { it.text is Spanned }
        val text = body.text as Spanned
        val link = text.getSpans(0, text.length, ClickableSpan::class.java)
            .first { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == "《用户服务协议》" }
        link.onClick(body)

        val intent = activity.nextStarted()!!
        assertEquals(PrivacyDocActivity::class.java.name, intent.component!!.className)
        // Built from the intent the link started, so the header, the WebView's asset and that
        // asset's title are all checked against what the link asked for.
        val doc = Robolectric.buildActivity(PrivacyDocActivity::class.java, intent).setup().get()
        assertNotNull(doc.window.decorView.textView("用户服务协议"))
        assertEquals("file:///android_asset/agreement.html", shadowOf(doc.webView).lastLoadedUrl)
        assertTrue(doc.assets.open("agreement.html").reader().readText().contains("<title>用户服务协议</title>"))
    }

    @Test
    fun personalizeSwitchIsWhatGetPersonalizeAnswers() {
        val activity = launchMain().get()
        activity.bridge.openPrivacySettings()
        idle()
        val intent = activity.nextStarted()!!
        assertEquals(PrivacySettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(PrivacySettingsActivity::class.java, intent).setup().get()
        // Personalisation is on by default, so one click on the screen's only Switch turns it off.
        settings.window.decorView.allViews().filterIsInstance<Switch>().single().performClick()

        activity.bridge.postMessage("""{"channel":"privacy","action":"getPersonalize","id":"g1"}""")
        // Checked right after posting with no idle, so getPersonalize must reply at once, with the
        // value the switch stored.
        assertEquals("window.__cwypPrivacyResolve&&window.__cwypPrivacyResolve(\"g1\",{personalize:false});", activity.lastScript)
        activity.bridge.postMessage("""{"channel":"privacy","action":"getPersonalize"}""")
        // Without an id no new script is evaluated, so the last script is still the g1 reply.
        assertTrue(activity.lastScript!!.contains("\"g1\""))
    }
}
