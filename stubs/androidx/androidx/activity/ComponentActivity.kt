/*
 * Stand-in for androidx.activity.ComponentActivity, which no registry here serves: a plain
 * android.app.Activity that keeps the Compose content handed to setContent, so the device
 * stand-in can show it.
 */
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /** What setContent received, already wrapped with the activity's LocalContext. */
    var content: (@Composable () -> Unit)? = null
}
