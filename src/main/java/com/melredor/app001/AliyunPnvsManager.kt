/*
 * One-tap number login behind JsBridge's "pnvs" channel. It asks the carrier's number-auth
 * service for the SIM's masked number and for a one-time login token, and hands each answer to the
 * caller's callback. resetAuthState drops every request under way, so that a late answer reaches
 * no callback. replyJson builds the reply object that JsBridge passes to __cwypPnvsResolve.
 */
package com.melredor.app001

import android.app.Activity
import numberauth.NumberAuthClient
import org.json.JSONObject

object AliyunPnvsManager {
    // Raised by resetAuthState; an answer to a request made under an older value is dropped.
    private var generation = 0

    /** Passes the masked number on, or null when the service has none. */
    fun prefetchMaskedPhone(activity: Activity, callback: (String?) -> Unit) {
        val started = generation
        NumberAuthClient(activity).requestMaskedNumber { result ->
            if (started == generation) callback(result.getOrNull())
        }
    }

    /** Passes the login token on, or a failure carrying the service's message. */
    fun getLoginToken(activity: Activity, callback: (Result<String>) -> Unit) {
        val started = generation
        NumberAuthClient(activity).requestLoginToken { result ->
            if (started == generation) callback(result)
        }
    }

    fun resetAuthState() {
        generation++
    }

    /**
     * The JSON object text for one reply: accessToken, maskedMobile (an empty one too, since the
     * page resolves on that key) and msg, each only when given.
     */
    fun replyJson(id: String, token: String?, masked: String? = null, msg: String? = null): String =
        JSONObject().apply {
            token?.let { put("accessToken", it) }
            masked?.let { put("maskedMobile", it) }
            msg?.let { put("msg", it) }
        }.toString()
}
