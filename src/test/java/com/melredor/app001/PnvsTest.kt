/*
 * Checks the pnvs channel against the SIM number that the shadow TelephonyManager reports to
 * NumberAuthClient. A number gives a masked number and fresh tokens, no number gives a message and
 * no token, and there is no reply when the id is missing or a reset comes first.
 */
package com.melredor.app001

import android.telephony.TelephonyManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PnvsTest {
    private fun launchWithSim(number: String?): MainActivity = launchMain().get().also {
        shadowOf(it.getSystemService(TelephonyManager::class.java)).setLine1Number(number)
    }

    /** Posts a pnvs message and returns the reply object given to __cwypPnvsResolve. */
    private fun ask(activity: MainActivity, action: String, id: String): JSONObject {
        activity.bridge.postMessage("""{"channel":"pnvs","id":"$id","action":"$action"}""")
        // NumberAuthClient answers through a post to the main looper, so the reply exists only
        // after idling.
        idle()
        val script = activity.lastScript!!
        assertTrue(script, script.startsWith("window.__cwypPnvsResolve(\"$id\", "))
        // For example, window.__cwypPnvsResolve("m1", {...}); yields {...}, which is the text
        // after the first comma and space with the closing ); removed.
        return JSONObject(script.substringAfter(", ").removeSuffix(");"))
    }

    @Test
    fun simNumberGivesMaskAndToken() {
        val activity = launchWithSim("13812345678")
        // 13812345678 gives its first three digits 138, then ****, then its last four 5678.
        assertEquals("138****5678", ask(activity, "prefetchMask", "m1").getString("maskedMobile"))
        val token = ask(activity, "getToken", "t1").getString("accessToken")
        assertTrue(token.isNotEmpty())
        assertFalse(token == ask(activity, "getToken", "t2").getString("accessToken"))
    }

    @Test
    fun noSimNumberRepliesMessageWithoutToken() {
        val reply = ask(launchWithSim(null), "getToken", "t3")
        assertFalse(reply.has("accessToken"))
        assertTrue(reply.getString("msg").isNotEmpty())
    }

    @Test
    fun noIdOrResetLeavesNothingSent() {
        val activity = launchWithSim("13812345678")
        val before = activity.lastScript
        activity.bridge.postMessage("""{"channel":"pnvs","action":"getToken"}""")
        idle()
        assertSame(before, activity.lastScript)

        activity.bridge.postMessage("""{"channel":"pnvs","id":"t4","action":"getToken"}""")
        // Both messages are posted before idling, so the reset comes before the queued answer
        // runs, and the test expects no script at all.
        activity.bridge.postMessage("""{"channel":"resetAuth","action":"reset"}""")
        idle()
        assertSame(before, activity.lastScript)
    }
}
