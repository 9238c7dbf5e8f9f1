/*
 * Shows a blocking consent dialog the first time it is needed and runs the caller's onAgreed only
 * once consent is stored in PrivacyPrefs. showIfNeeded builds the whole view tree in code, and its
 * body text comes from buildBody. buildBody turns three bracketed document titles into clickable
 * spans through addDocLink. Tapping a span starts PrivacyDocActivity with a title and URL extra.
 * The agree button saves consent, then dismisses the dialog and calls back, while the exit button
 * closes the app's activities without saving anything. dp converts every size to pixels for the
 * current screen density.
 */
package com.melredor.app001

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity

object PrivacyConsentDialog {

    /**
     * 若尚未同意则弹窗；同意后执行 onAgreed。已同意则直接 onAgreed。
     */
    fun showIfNeeded(activity: ComponentActivity, onAgreed: () -> Unit) {
        // When consent already exists, onAgreed runs synchronously within this call; otherwise it
        // runs only later from the agree button, and never if the user exits.
        if (PrivacyPrefs.hasConsent(activity)) {
            onAgreed()
            return
        }

        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches cannot dismiss the dialog, so the only ways out are the
        // agree and exit buttons.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(activity, 20), dp(activity, 22), dp(activity, 20), dp(activity, 18))
        }

        val title = TextView(activity).apply {
            text = "温馨提示"
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(Color.parseColor("#15201C"))
            gravity = Gravity.CENTER
        }
        card.addView(title)

        val body = TextView(activity).apply {
            textSize = 14f
            setTextColor(Color.parseColor("#24332E"))
            setLineSpacing(0f, 1.35f)
            setPadding(0, dp(activity, 14), 0, dp(activity, 12))
            // ClickableSpan taps are only delivered when LinkMovementMethod is set, and the
            // transparent highlight hides the tint that appears on tap.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
        }

        // Each span's onClick invokes this lambda, which opens the document as a new activity
        // while the dialog stays showing behind it.
        body.text = buildBody(activity) { docTitle, url ->
            val intent = Intent(activity, PrivacyDocActivity::class.java).apply {
                putExtra(PrivacyDocActivity.EXTRA_TITLE, docTitle)
                putExtra(PrivacyDocActivity.EXTRA_URL, url)
            }
            activity.startActivity(intent)
        }

        val scroll = ScrollView(activity).apply {
            addView(body)
            // The fixed 280dp height bounds the card, and longer text scrolls inside it.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(activity, 280)
            )
        }
        card.addView(scroll)

        val agree = TextView(activity).apply {
            text = "同意并进入"
            gravity = Gravity.CENTER
            textSize = 16f
            setTextColor(Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setBackgroundColor(Color.parseColor("#0F9D8A"))
            setPadding(0, dp(activity, 14), 0, dp(activity, 14))
            setOnClickListener {
                // Consent is saved before dismissing and calling back, so a later showIfNeeded
                // call skips the dialog.
                PrivacyPrefs.setConsent(activity, true)
                dialog.dismiss()
                onAgreed()
            }
        }
        val exit = TextView(activity).apply {
            text = "退出"
            gravity = Gravity.CENTER
            textSize = 14f
            setTextColor(Color.parseColor("#8A9691"))
            setPadding(0, dp(activity, 14), 0, dp(activity, 6))
            setOnClickListener {
                dialog.dismiss()
                // Consent is not recorded here, so the dialog appears again on the next launch.
                activity.finishAffinity()
            }
        }

        card.addView(agree, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(activity, 8) })
        card.addView(exit)

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // This half-transparent dark layer fills the translucent dialog window as a backdrop,
            // with the card centered inside a 28dp margin.
            setBackgroundColor(Color.parseColor("#99000000"))
            setPadding(dp(activity, 28), dp(activity, 28), dp(activity, 28), dp(activity, 28))
            addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        dialog.setContentView(container)
        dialog.show()
    }

    private fun buildBody(
        activity: ComponentActivity,
        openDoc: (title: String, url: String) -> Unit
    ): SpannableString {
        // Each link title passed to addDocLink must appear verbatim in this text, because spans
        // are placed by searching for it.
        val fullText =
            "欢迎使用「示例商城」！我们非常重视您的个人信息和隐私保护。请您在使用前仔细阅读《用户服务协议》《隐私政策》《儿童隐私保护声明》。" +
            "我们将按照政策说明，为您提供商品浏览、拆赏互动、订单与物流等服务，并保障账号与交易安全。\n\n" +
            "为向您提供服务，我们可能在取得授权后收集：\n" +
            "1. 注册登录、交易下单、客服沟通等所必需的信息；\n" +
            "2. 设备信息、日志信息等用于保障服务安全运行；\n" +
            "3. 在您授权后使用相机/相册、通知等权限（可随时在系统设置中关闭）。\n\n" +
            "运营主体：示例运营方\n" +
            "点击同意即表示您已阅读并同意上述协议。"

        val spannable = SpannableString(fullText)
        addDocLink(fullText, spannable, openDoc, "《用户服务协议》", "用户服务协议", "file:///android_asset/agreement.html")
        addDocLink(fullText, spannable, openDoc, "《隐私政策》", "隐私政策", "https://docs.example/privacy.html")
        addDocLink(fullText, spannable, openDoc, "《儿童隐私保护声明》", "儿童隐私保护声明", "https://docs.example/children-privacy.html")
        return spannable
    }

    private fun addDocLink(
        fullText: String,
        spannable: SpannableString,
        openDoc: (String, String) -> Unit,
        linkText: String,
        docTitle: String,
        url: String
    ) {
        // Only the first occurrence is linked, and a missing title silently adds no span; a title
        // 8 characters long found at index 40 spans [40, 48).
        val start = fullText.indexOf(linkText)
        if (start < 0) return
        val end = start + linkText.length
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openDoc(docTitle, url)
            }

            // Sets the link color and removes the underline a ClickableSpan draws by default.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#0F9D8A")
                ds.isUnderlineText = false
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Rounds to the nearest pixel, so 20dp at density 2.625 gives 52.5 + 0.5 = 53.0, which becomes
     * 53.
     */
    private fun dp(activity: ComponentActivity, v: Int): Int =
        (v * activity.resources.displayMetrics.density + 0.5f).toInt()
}
