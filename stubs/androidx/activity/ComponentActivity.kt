/*
 * Stand-in for androidx.activity.ComponentActivity, which no registry here serves: a plain
 * android.app.Activity, since the app calls nothing beyond the platform Activity's members.
 */
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity()
