/*
 * Stand-in for the Android-only androidx.compose.ui.platform.LocalContext, absent from the
 * desktop Compose jars; the setContent stand-in provides it.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
