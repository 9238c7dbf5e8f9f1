/*
 * Stand-in for androidx.core.view.WindowInsetsCompat, which no registry here serves: a wrapper of
 * the platform WindowInsets (API 30+, the app's minSdk) with the members the app calls.
 */
package androidx.core.view

import android.graphics.Insets
import android.view.WindowInsets

class WindowInsetsCompat(private val insets: WindowInsets) {
    fun getInsets(typeMask: Int): Insets = insets.getInsets(typeMask)

    fun toWindowInsets(): WindowInsets = insets

    object Type {
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}
