/*
 * The privacy settings screen that JsBridge.openPrivacySettings starts: under the same header as
 * PrivacyDocActivity, one switch for personalised recommendations, bound to PrivacyPrefs so that
 * the page's later getPersonalize answers what the user chose.
 */
package com.melredor.app001

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import androidx.activity.ComponentActivity

class PrivacySettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val personalize = Switch(this).apply {
            text = "个性化推荐"
            textSize = 16f
            setTextColor(Color.parseColor("#15201C"))
            setPadding(48, 36, 48, 36)
            isChecked = PrivacyPrefs.isPersonalizeEnabled(this@PrivacySettingsActivity)
            setOnCheckedChangeListener { _, checked ->
                PrivacyPrefs.setPersonalizeEnabled(this@PrivacySettingsActivity, checked)
            }
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(personalize)
        }
        setPageContent("隐私设置", content)
    }
}
