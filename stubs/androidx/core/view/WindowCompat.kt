/*
 * Stand-in for androidx.core.view.WindowCompat, which no registry here serves: the one member the
 * app calls, done through the platform Window (API 30+, the app's minSdk).
 */
package androidx.core.view

import android.view.Window

object WindowCompat {
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }
}
