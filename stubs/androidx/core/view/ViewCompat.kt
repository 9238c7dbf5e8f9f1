/*
 * Stand-in for androidx.core.view.ViewCompat and its OnApplyWindowInsetsListener, which no
 * registry here serves: the listener is set through the platform View, with the insets wrapped
 * in WindowInsetsCompat.
 */
package androidx.core.view

import android.view.View

fun interface OnApplyWindowInsetsListener {
    fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat
}

object ViewCompat {
    fun setOnApplyWindowInsetsListener(view: View, listener: OnApplyWindowInsetsListener?) {
        view.setOnApplyWindowInsetsListener(
            listener?.let { l -> View.OnApplyWindowInsetsListener { v, insets -> l.onApplyWindowInsets(v, WindowInsetsCompat(insets)).toWindowInsets() } }
        )
    }
}
