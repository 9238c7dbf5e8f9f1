/*
 * The app's start: one WebView for the H5 site, with JsBridge added as CwypAndroidBridge and
 * JsBridge.BOOTSTRAP_JS evaluated as each page starts, so that its DOMContentLoaded and load
 * listeners are in place. A native splash covers the WebView until the page calls notifyH5Ready.
 * The start page loads only once privacy consent is given. Alipay's return to chaowuyoupin://...
 * arrives as the launching intent or, the activity being singleTask, through onNewIntent, and is
 * handed to AlipayManager, which settles the pending pay or auth.
 */
package com.melredor.app001

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    private var webView: WebView? = null
    private var splash: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val wv = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    view.evaluateJavascript(JsBridge.BOOTSTRAP_JS, null)
                }
            }
            addJavascriptInterface(JsBridge(this@MainActivity) { webView }, "CwypAndroidBridge")
        }
        webView = wv
        val splashView = TextView(this).apply {
            text = getString(R.string.app_name)
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#0F9D8A"))
        }
        splash = splashView

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(wv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            addView(splashView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        setEdgeToEdgeContent(root)

        AlipayManager.handleIntent(intent)
        PrivacyConsentDialog.showIfNeeded(this) {
            wv.loadUrl(getString(R.string.start_url))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        AlipayManager.handleIntent(intent)
    }

    /** Called through JsBridge.notifyH5Ready once the page is ready to be seen. */
    fun hideSplash() {
        splash?.let { (it.parent as? ViewGroup)?.removeView(it) }
        splash = null
    }
}
