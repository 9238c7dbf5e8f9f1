/*
 * The user's privacy choices, kept in the app's SharedPreferences: whether the consent dialog was
 * agreed to, and whether personalised recommendations are on (they are until the user turns them
 * off in PrivacySettingsActivity).
 */
package com.melredor.app001

import android.content.Context
import android.content.SharedPreferences

object PrivacyPrefs {
    private const val FILE = "privacy"
    private const val KEY_CONSENT = "consent"
    private const val KEY_PERSONALIZE = "personalize"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun hasConsent(context: Context): Boolean = prefs(context).getBoolean(KEY_CONSENT, false)

    fun setConsent(context: Context, agreed: Boolean) {
        prefs(context).edit().putBoolean(KEY_CONSENT, agreed).apply()
    }

    fun isPersonalizeEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_PERSONALIZE, true)

    fun setPersonalizeEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_PERSONALIZE, enabled).apply()
    }
}
