/*
 * Runs Alipay payment and login for an Activity and turns each outcome into one Result callback.
 * pay tries the optional SDK by reflection on a worker thread, then falls back to opening Alipay
 * through a URL scheme. auth chooses between the Alipay app and a full-screen WebView login
 * dialog. Redirects back into the app reach handleIntent, which parses query, JSON and embedded
 * result data into a string map. All calls share one set of pending-callback fields, and each is
 * cleared before or as it is invoked, so a callback is delivered at most once.
 */
package com.melredor.app001

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.reflect.InvocationTargetException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import org.json.JSONObject

object AlipayManager {
    /**
     * Records which flow started last, so callback URLs that fit either flow can be routed to it.
     */
    private enum class PendingKind {
        PAY,
        AUTH,
    }

    /**
     * Checked in this order. The first installed entry is also the package that openAlipayApp
     * targets.
     */
    private val ALIPAY_PACKAGES = listOf(
        "com.eg.android.AlipayGphone",
        "com.eg.android.AlipayGphoneRC",
        "com.ali.user.mobile"
    )
    private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"

    /**
     * pay and auth each store their own callback and null the other one, so a new request replaces
     * any unanswered request of the other kind without reporting it.
     */
    private var pendingPay: ((Result<Map<String, String>>) -> Unit)? = null
    private var pendingAuth: ((Result<Map<String, String>>) -> Unit)? = null
    private var pendingKind: PendingKind? = null
    private var webAuthDialog: Dialog? = null
    /**
     * Kept across auth calls, so a later call without a URL reuses the last known web login page.
     */
    private var lastH5AuthURL: String? = null

    /**
     * Returns true if any known package is present. Otherwise it returns true if some activity can
     * handle one of the two Alipay URI schemes.
     */
    fun isAlipayInstalled(activity: Activity): Boolean {
        val pm = activity.packageManager
        for (pkg in ALIPAY_PACKAGES) {
            if (hasPackage(pm, pkg)) return true
        }
        if (canResolveUri(pm, "alipays://platformapi/startApp")) return true
        if (canResolveUri(pm, "alipay://alipayclient/")) return true
        return false
    }

    /**
     * getPackageInfo throws when the package is absent. Any exception therefore means "not
     * installed".
     */
    private fun hasPackage(pm: PackageManager, packageName: String): Boolean {
        return try {
            // From API 33 the flags overload taking PackageInfoFlags is used, and the int overload
            // is deprecated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A null ResolveInfo means no activity accepts the VIEW intent. Parse or lookup errors also
     * count as "cannot resolve".
     */
    private fun canResolveUri(pm: PackageManager, uri: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.resolveActivity(intent, 0)
            }
            resolved != null
        } catch (e: Exception) {
            false
        }
    }

    private fun resolveAlipayPackage(activity: Activity): String? {
        val pm = activity.packageManager
        for (pkg in ALIPAY_PACKAGES) {
            if (hasPackage(pm, pkg)) return pkg
        }
        return null
    }

    /**
     * Closes any open web login dialog, then fails both pending callbacks with the given message
     * and clears all pending state. dismiss does not fire the dialog's cancel listener, so the web
     * flow is not reported twice.
     */
    fun resetPending(cancelMessage: String = "") {
        webAuthDialog?.dismiss()
        webAuthDialog = null
        pendingPay?.invoke(Result.failure(IllegalStateException(cancelMessage)))
        pendingAuth?.invoke(Result.failure(IllegalStateException(cancelMessage)))
        pendingPay = null
        pendingAuth = null
        pendingKind = null
    }

    /**
     * The callback is invoked on the UI thread from the worker, or directly on the calling thread
     * when the early checks reject the order string.
     */
    fun pay(activity: Activity, orderInfo: String, completion: (Result<Map<String, String>>) -> Unit) {
        val trimmed = orderInfo.trim()
        if (trimmed.isEmpty()) {
            completion(Result.failure(IllegalArgumentException("订单参数为空")))
            return
        }
        // Rejects a string that begins with "[object", and also any order string lacking the
        // app-pay method name, before any state is touched.
        if (trimmed.startsWith("[object")) {
            completion(Result.failure(IllegalArgumentException("")))
            return
        }
        if (!trimmed.contains("alipay.trade.app.pay")) {
            completion(Result.failure(IllegalArgumentException("")))
            return
        }

        // Pending state is set before the worker starts, because the URL-scheme fallback and
        // handleIntent read it later.
        pendingKind = PendingKind.PAY
        pendingPay = completion
        pendingAuth = null

        Thread {
            try {
                // The Alipay SDK is optional and loaded by reflection; without it the URL scheme is used.
                val payTaskClass = Class.forName("com.alipay.sdk.app.PayTask")
                val payTask = payTaskClass.getConstructor(Activity::class.java).newInstance(activity)
                val payV2 = payTaskClass.getMethod("payV2", String::class.java, Boolean::class.javaPrimitiveType)
                // The second argument, true, is passed as the SDK's boolean parameter. The call
                // blocks, which is why it runs on its own thread.
                val raw = payV2.invoke(payTask, trimmed, true)
                // Null keys are dropped and null values become empty strings. For example,
                // {resultStatus=9000, memo=null} becomes {resultStatus=9000, memo=""}.
                val map = (raw as? Map<*, *>)?.mapNotNull { (k, v) ->
                    if (k != null) k.toString() to (v?.toString() ?: "") else null
                }?.toMap() ?: emptyMap()
                // An empty or non-map SDK result is reported as status "4000", so callers always
                // get a map carrying a status.
                val result = if (map.isNotEmpty()) map else mapOf("resultStatus" to "4000", "memo" to "")
                // The callback is read and cleared on the UI thread. A reset or new request made
                // in between wins, and this result is then dropped.
                activity.runOnUiThread {
                    val cb = pendingPay
                    pendingPay = null
                    pendingKind = null
                    cb?.invoke(Result.success(result))
                }
            } catch (e: ClassNotFoundException) {
                activity.runOnUiThread {
                    // payViaUrlScheme returns false either because no Alipay is installed, in
                    // which case nothing has been reported yet, or because openAlipayApp failed
                    // and already called finishPending. In the second case this call finds nothing
                    // pending.
                    if (!payViaUrlScheme(activity, trimmed, completion)) {
                        finishPending(Result.failure(IllegalStateException("无法打开支付宝，请稍后重试")))
                    }
                }
            } catch (e: Exception) {
                // Reflection wraps exceptions thrown inside payV2 in InvocationTargetException.
                // Unwrapping it keeps the SDK's own message.
                var error: Throwable? = e
                if (e is InvocationTargetException) {
                    error = e.targetException
                }
                activity.runOnUiThread {
                    val message = error?.message ?: e.message ?: ""
                    if (!payViaUrlScheme(activity, trimmed, completion)) {
                        val cb = pendingPay
                        pendingPay = null
                        pendingKind = null
                        cb?.invoke(Result.failure(IllegalStateException(message)))
                    }
                }
            }
        }.start()
    }

    /**
     * Re-registers the callback, because the reflection attempt may have run long enough for state
     * to change. It reports nothing itself when Alipay is absent.
     */
    private fun payViaUrlScheme(activity: Activity, orderInfo: String, completion: (Result<Map<String, String>>) -> Unit): Boolean {
        if (!isAlipayInstalled(activity)) return false
        pendingKind = PendingKind.PAY
        pendingPay = completion
        pendingAuth = null

        val payload = JSONObject().apply {
            put("requestType", "SafePay")
            put("fromAppUrlScheme", "chaowuyoupin")
            put("dataString", orderInfo)
        }
        val openUrl = "alipay://alipayclient/?${alipayUrlEncode(payload.toString())}"
        return openAlipayApp(activity, openUrl)
    }

    /**
     * Chooses the web login URL first from h5AuthURL, then from lastH5AuthURL, then from
     * buildDefaultH5AuthURL. Any non-empty choice is remembered for later calls.
     */
    fun auth(
        activity: Activity,
        authInfo: String,
        h5AuthURL: String? = null,
        forceWebAuth: Boolean = false,
        completion: (Result<Map<String, String>>) -> Unit,
    ) {
        val trimmed = authInfo.trim()
        if (trimmed.isEmpty()) {
            completion(Result.failure(IllegalArgumentException("授权参数为空")))
            return
        }

        pendingKind = PendingKind.AUTH
        pendingAuth = completion
        pendingPay = null

        var webAuthURL = h5AuthURL?.trim().orEmpty()
        if (webAuthURL.isNotEmpty()) {
            lastH5AuthURL = webAuthURL
        } else {
            lastH5AuthURL?.let { webAuthURL = it }
        }
        if (webAuthURL.isEmpty()) {
            webAuthURL = buildDefaultH5AuthURL(trimmed)
            if (webAuthURL.isNotEmpty()) lastH5AuthURL = webAuthURL
        }

        // Installation is checked before forceWebAuth is looked at, but its result is only used on
        // the non-forced path.
        val installed = isAlipayInstalled(activity)
        if (forceWebAuth) {
            if (webAuthURL.isEmpty()) {
                completion(Result.failure(IllegalStateException("无法打开支付宝网页登录，请使用密码登录")))
                return
            }
            startWebAuth(activity, webAuthURL)
            return
        }

        if (!installed) {
            if (webAuthURL.isEmpty()) {
                completion(Result.failure(IllegalStateException("无法打开支付宝网页登录，请使用密码登录")))
                return
            }
            startWebAuth(activity, webAuthURL)
            return
        }

        val payload = JSONObject().apply {
            put("requestType", "login")
            put("fromAppUrlScheme", "chaowuyoupin")
            put("dataString", trimmed)
        }
        val openUrl = "alipay://alipayclient/?${alipayUrlEncode(payload.toString())}"
        // Passing the web URL lets openAlipayApp switch to the WebView dialog when the app link
        // cannot be started.
        val fallbackH5 = if (webAuthURL.isNotEmpty()) webAuthURL else null
        if (openAlipayApp(activity, openUrl, fallbackH5)) return

        if (webAuthURL.isNotEmpty()) {
            // Second attempt: opens the web login page inside Alipay, with the same WebView
            // fallback.
            if (openAlipayApp(activity, buildOpenInAlipayH5Url(webAuthURL), webAuthURL)) return
            startWebAuth(activity, webAuthURL)
            return
        }

        finishPending(Result.failure(IllegalStateException("")))
    }

    /**
     * Returns true only when a pending callback consumed the URL. Callers can use this to tell
     * whether the intent belonged to Alipay.
     */
    fun handleIntent(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        val urlString = data.toString()
        // Safepay URLs go to the flow named by pendingKind. If no kind is recorded, whichever
        // callback still exists is used, auth first.
        if (urlString.contains("safepay", ignoreCase = true)) {
            return when (pendingKind) {
                PendingKind.AUTH -> handleAuthCallback(data)
                PendingKind.PAY -> handlePayCallback(data)
                null -> when {
                    pendingAuth != null -> handleAuthCallback(data)
                    pendingPay != null -> handlePayCallback(data)
                    else -> false
                }
            }
        }
        // Any auth-looking marker sends the URL to the auth handler, even while a payment is
        // pending. That handler returns false if no auth callback waits.
        if (urlString.contains("platformapi/auth", ignoreCase = true) ||
            urlString.contains("apauth", ignoreCase = true) ||
            data.host.equals("platformapi", ignoreCase = true) ||
            urlString.contains("auth_code", ignoreCase = true)
        ) {
            return handleAuthCallback(data)
        }
        if (urlString.contains("resultstatus", ignoreCase = true)) {
            return if (pendingKind != PendingKind.AUTH && pendingAuth == null) {
                handlePayCallback(data)
            } else {
                handleAuthCallback(data)
            }
        }
        return false
    }

    /**
     * On failure, auth with a non-blank fallback switches to web login and still returns true.
     * Every other failure reports through finishPending before returning false.
     */
    private fun openAlipayApp(activity: Activity, url: String, fallbackH5: String? = null): Boolean {
        fun start(): Boolean {
            return try {
                // The first try pins the intent to the installed Alipay package. If starting it
                // throws, for example because no activity matches, the same intent is retried
                // unpinned.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                resolveAlipayPackage(activity)?.let { intent.`package` = it }
                activity.startActivity(intent)
                true
            } catch (e: Exception) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    true
                } catch (e2: Exception) {
                    false
                }
            }
        }

        if (start()) return true
        if (pendingKind == PendingKind.AUTH && !fallbackH5.isNullOrBlank()) {
            startWebAuth(activity, fallbackH5)
            return true
        }
        if (pendingKind == PendingKind.AUTH) {
            finishPending(Result.failure(IllegalStateException("")))
        } else {
            finishPending(Result.failure(IllegalStateException("无法打开支付宝，请稍后重试")))
        }
        return false
    }

    /**
     * Any previous dialog is dismissed without reporting; its cancel listener is not fired by
     * dismiss. The new dialog replaces it in webAuthDialog.
     */
    private fun startWebAuth(activity: Activity, url: String) {
        webAuthDialog?.dismiss()
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val webView = WebView(activity)
        webView.setBackgroundColor(android.graphics.Color.WHITE)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // Every page loaded in this WebView is sent a fixed desktop browser user-agent string.
        webView.settings.userAgentString =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val target = request?.url ?: return false
                return handleWebAuthNavigation(target)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                val target = url?.let { Uri.parse(it) } ?: return false
                return handleWebAuthNavigation(target)
            }

            // Returning true stops the WebView from loading the URL. Returning false lets the page
            // navigate normally.
            private fun handleWebAuthNavigation(target: Uri): Boolean {
                val urlString = target.toString()
                // A redirect into the app's own scheme is parsed like an incoming intent by
                // handleAuthCallback.
                if (urlString.startsWith("chaowuyoupin://", ignoreCase = true)) {
                    dialog.dismiss()
                    webAuthDialog = null
                    handleAuthCallback(target)
                    return true
                }
                // A redirect to any page whose query has a non-empty auth_code ends the flow as
                // success, with resultStatus set to "9000".
                target.getQueryParameter("auth_code")?.let { code ->
                    if (code.isNotEmpty()) {
                        dialog.dismiss()
                        webAuthDialog = null
                        finishAuth(Result.success(mutableMapOf("auth_code" to code, "resultStatus" to "9000")))
                        return true
                    }
                }
                // Alipay scheme links are never loaded in the WebView. They are handed to the app
                // when one is installed and are otherwise swallowed.
                if (urlString.startsWith("alipays://") || urlString.startsWith("alipay://")) {
                    if (isAlipayInstalled(activity)) {
                        try {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, target))
                        } catch (e: Exception) {}
                    }
                    return true
                }
                return false
            }
        }
        webView.loadUrl(url)
        dialog.setContentView(webView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        dialog.setCancelable(true)
        // Back press or cancel ends the flow as a failure. Closing through dismiss, as the
        // navigation handler does, does not reach this listener.
        dialog.setOnCancelListener {
            webAuthDialog = null
            finishAuth(Result.failure(IllegalStateException("用户取消授权")))
        }
        dialog.window?.setGravity(Gravity.CENTER)
        webAuthDialog = dialog
        dialog.show()
    }

    /**
     * Clears the callback before invoking it, so the callback may start a new request safely.
     */
    private fun handlePayCallback(data: Uri): Boolean {
        val cb = pendingPay ?: return false
        pendingPay = null
        pendingKind = null
        val result = parseAlipayCallback(data)
        val status = normalizedResultStatus(result)
        when {
            // "9000" is reported as success with the status written under the lower-case key, even
            // when it was read from "ResultStatus".
            status == "9000" -> {
                result["resultStatus"] = "9000"
                cb(Result.success(result))
            }
            status == "6001" -> cb(Result.failure(IllegalStateException("用户取消支付")))
            else -> {
                // With no memo, the message is the status followed by ")". For example, status
                // "4000" gives "4000)".
                val memo = result["memo"]?.takeIf { it.isNotEmpty() } ?: "$status)"
                cb(Result.failure(IllegalStateException(memo)))
            }
        }
        return true
    }

    private fun handleAuthCallback(data: Uri): Boolean {
        val cb = pendingAuth ?: return false
        pendingAuth = null
        pendingKind = null
        val result = parseAlipayCallback(data)
        // Any non-empty auth_code counts as success, whatever status the URL carries.
        if (!result["auth_code"].isNullOrEmpty()) {
            cb(Result.success(result))
            return true
        }
        val status = normalizedResultStatus(result)
        val resultCode = result["result_code"].orEmpty()
        val resultParam = result["result"].orEmpty().lowercase()
        val authCode = result["auth_code"]
        if (status == "9000" && resultCode == "200" && !authCode.isNullOrEmpty()) {
            cb(Result.success(result))
            return true
        }
        if (resultParam.contains("success=true") && !authCode.isNullOrEmpty()) {
            cb(Result.success(result))
            return true
        }
        if (resultParam.uppercase() == "SUCCESS" && !authCode.isNullOrEmpty()) {
            cb(Result.success(result))
            return true
        }
        // Cancellation is recognized only from a "CANCEL" result text or an exact "6001" under the
        // lower-case key.
        if (resultParam.uppercase() == "CANCEL" || result["resultStatus"] == "6001") {
            cb(Result.failure(IllegalStateException("用户取消授权")))
            return true
        }
        // A missing memo falls back to msg. An empty memo is kept as is.
        val memo = result["memo"] ?: result["msg"].orEmpty()
        cb(Result.failure(IllegalStateException(memo)))
        return true
    }

    /**
     * Sources are merged in priority order. Decoded query parameters come first, then fields of an
     * embedded JSON object, then pairs inside the "result" parameter; each later source only fills
     * keys that are missing or empty.
     */
    private fun parseAlipayCallback(data: Uri): MutableMap<String, String> {
        val result = parseQuery(data)
        extractSafepayJsonText(data)?.let { mergeJson(it, result) }
        result["result"]?.takeIf { it.isNotEmpty() }?.let {
            mergeQueryString(it, result)
            inferSuccessFromAlipayTradeResult(it, result)
        }
        // The raw-URL scan runs only when no status was found under either key spelling.
        if (normalizedResultStatus(result).isEmpty()) {
            inferResultStatusFromRawURL(data.toString(), result)
        }
        return result
    }

    /**
     * Only sets "9000". A result text with no success marker leaves any status already present
     * untouched.
     */
    private fun inferSuccessFromAlipayTradeResult(raw: String, result: MutableMap<String, String>) {
        val lower = raw.lowercase()
        if (lower.contains("success=\"true\"") ||
            lower.contains("success=true") ||
            lower.contains("\"code\":\"10000\"") ||
            lower.contains("\"code\":\"200\"")
        ) {
            result["resultStatus"] = "9000"
        }
    }

    /**
     * Prefers resultStatus and uses ResultStatus only when the first is absent or blank.
     * Surrounding spaces are trimmed.
     */
    private fun normalizedResultStatus(result: Map<String, String>): String {
        return result["resultStatus"]?.trim().orEmpty().ifEmpty {
            result["ResultStatus"]?.trim().orEmpty()
        }
    }

    private fun inferResultStatusFromRawURL(raw: String, result: MutableMap<String, String>) {
        // Matches the status after "=", ":" or quote characters. For example,
        // `resultStatus":"6001` yields "6001"; only the first four-digit match is used.
        val matcher = Pattern.compile("resultStatus[=\":]+(\\d{4})").matcher(raw)
        if (matcher.find()) {
            result["resultStatus"] = matcher.group(1).orEmpty()
        }
    }

    /**
     * First URL-decodes everything after the first '?'. If that does not start with "{", it
     * decodes the text after "safepay/", skipping past any '?' in it.
     */
    private fun extractSafepayJsonText(data: Uri): String? {
        val raw = data.toString()
        raw.indexOf('?').takeIf { it >= 0 }?.let { idx ->
            val query = raw.substring(idx + 1)
            // URLDecoder throws on malformed percent sequences, and nothing here catches that.
            val decoded = URLDecoder.decode(query, "UTF-8")
            if (decoded.startsWith("{")) return decoded
        }
        val safepayIdx = raw.indexOf("safepay/", ignoreCase = true)
        if (safepayIdx >= 0) {
            var rest = raw.substring(safepayIdx + "safepay/".length)
            rest.indexOf('?').takeIf { it >= 0 }?.let { rest = rest.substring(it + 1) }
            val decoded = URLDecoder.decode(rest, "UTF-8")
            if (decoded.startsWith("{")) return decoded
        }
        return null
    }

    /**
     * optString turns numbers and booleans into their string forms. Existing non-empty entries are
     * never overwritten, and malformed JSON leaves the map unchanged.
     */
    private fun mergeJson(jsonText: String, result: MutableMap<String, String>) {
        try {
            val json = JSONObject(jsonText)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.optString(key, "")
                if (value.isNotEmpty() && result[key].isNullOrEmpty()) {
                    result[key] = value
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Parts without '=' or with an empty key are skipped. Only values are URL-decoded, so
     * "a=1&=x&b" adds just a="1".
     */
    private fun mergeQueryString(raw: String, result: MutableMap<String, String>) {
        for (part in raw.split('&')) {
            val eq = part.indexOf('=')
            if (eq <= 0) continue
            val key = part.substring(0, eq)
            val value = part.substring(eq + 1)
            if (result[key].isNullOrEmpty()) {
                result[key] = URLDecoder.decode(value, "UTF-8")
            }
        }
    }

    private fun parseQuery(data: Uri): MutableMap<String, String> {
        val result = mutableMapOf<String, String>()
        for (key in data.queryParameterNames) {
            data.getQueryParameter(key)?.let {
                result[key] = it
            }
        }
        return result
    }

    /**
     * With no recorded kind, both callbacks receive the result, so nothing pending is left
     * unreported.
     */
    private fun finishPending(result: Result<Map<String, String>>) {
        when (pendingKind) {
            null -> {
                finishPay(result)
                finishAuth(result)
            }
            PendingKind.AUTH -> finishAuth(result)
            PendingKind.PAY -> finishPay(result)
        }
        pendingKind = null
    }

    private fun finishPay(result: Result<Map<String, String>>) {
        pendingPay?.invoke(result)
        pendingPay = null
    }

    private fun finishAuth(result: Result<Map<String, String>>) {
        pendingAuth?.invoke(result)
        pendingAuth = null
    }

    /**
     * Turns form encoding into percent encoding. For example, "a b*~" becomes "a+b*%7E" from
     * URLEncoder and then "a%20b%2A~".
     */
    private fun alipayUrlEncode(value: String): String {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
    }

    private fun buildOpenInAlipayH5Url(h5AuthUrl: String): String {
        // The whole web URL is form-encoded, so it fits as one query value.
        return "alipays://platformapi/startapp?appId=20000067&url=${URLEncoder.encode(h5AuthUrl, "UTF-8")}"
    }

    /**
     * app_id is copied from authInfo, or left empty if absent. state is the current epoch
     * milliseconds followed by the first 8 characters of a random UUID.
     */
    private fun buildDefaultH5AuthURL(authInfo: String): String {
        val appId = extractQueryValue(authInfo, "app_id").orEmpty()
        val state = "${System.currentTimeMillis()}${UUID.randomUUID().toString().take(8)}"
        val callback = "https://callback.example/static/alipay-auth-callback.html"
        return "https://openauth.alipay.com/oauth2/publicAppAuthorize.htm" +
            "?app_id=$appId" +
            "&scope=auth_user" +
            "&redirect_uri=${URLEncoder.encode(callback, "UTF-8")}" +
            "&state=$state"
    }

    /**
     * Only the first part starting with the key plus "=" is used, and its value is URL-decoded. A
     * null result means the key is absent.
     */
    private fun extractQueryValue(query: String, key: String): String? {
        val prefix = "$key="
        for (part in query.split('&')) {
            if (part.startsWith(prefix)) {
                return URLDecoder.decode(part.substring(prefix.length), "UTF-8")
            }
        }
        return null
    }
}
