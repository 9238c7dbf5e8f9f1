/*
 * Displays one document in a full-height WebView under a header bar that holds a back button and a
 * title. The title and URL come from intent extras put there by the consent dialog's link handler.
 * A missing title falls back to a default, and a missing URL leaves the page blank. The window
 * draws edge-to-edge, and an insets listener pads the root so the header and page stay clear of
 * the system bars.
 */
package com.melredor.app001

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class PrivacyDocActivity : ComponentActivity() {
    /**
     * PrivacyConsentDialog writes its extras under these same keys.
     */
    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "详情"
        val url = intent.getStringExtra(EXTRA_URL) ?: ""

        val wv = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
            // handing it to another app.
            webViewClient = WebViewClient()
            if (url.isNotEmpty()) loadUrl(url)
        }
        setPageContent(title, wv)
    }
}

/**
 * Puts content under a header bar that holds a back button and the title, giving it all the
 * height left below the header. PrivacySettingsActivity builds its page the same way.
 */
internal fun ComponentActivity.setPageContent(title: String, content: View) {
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
    }

    val header = FrameLayout(this).apply {
        setBackgroundColor(Color.WHITE)
        // These values are raw pixels rather than dp, so the header padding varies with screen
        // density.
        setPadding(24, 24, 24, 24)
    }
    val back = TextView(this).apply {
        text = "← 返回"
        textSize = 16f
        setTextColor(Color.parseColor("#0F9D8A"))
        setOnClickListener { finish() }
    }
    val titleTv = TextView(this).apply {
        text = title
        textSize = 17f
        setTextColor(Color.parseColor("#15201C"))
        setTypeface(typeface, android.graphics.Typeface.BOLD)
    }
    header.addView(back, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    ).apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL })
    // The title is centered across the full header width, independent of the back button's
    // position.
    header.addView(titleTv, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    ).apply { gravity = Gravity.CENTER })

    root.addView(header, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ))
    // Zero height with weight 1 gives the content all the height left below the header.
    root.addView(content, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1f
    ))
    setEdgeToEdgeContent(root)
}

/**
 * Sets root as the content view, drawn edge-to-edge and padded clear of the system bars. Every
 * screen of the app (MainActivity too) goes through here.
 */
internal fun ComponentActivity.setEdgeToEdgeContent(root: View) {
    // Content is laid out behind the system bars, and the insets listener below offsets it.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.WHITE
    setContentView(root)

    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Each inset dispatch replaces the root's padding with the current bar sizes, and
        // returning the insets unchanged lets child views still receive them.
        v.setPadding(0, bars.top, 0, bars.bottom)
        insets
    }
}
