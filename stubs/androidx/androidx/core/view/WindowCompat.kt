/*
 * Stand-in for androidx.core.view.WindowCompat and WindowInsetsControllerCompat: the controller
 * sets the window's real system-bar appearance flags.
 */
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS

object WindowCompat {
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window)
}

class WindowInsetsControllerCompat(private val window: Window) {
    var isAppearanceLightStatusBars: Boolean
        get() = isLight(APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = setLight(APPEARANCE_LIGHT_STATUS_BARS, value)
    var isAppearanceLightNavigationBars: Boolean
        get() = isLight(APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = setLight(APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    /**
     * Throws when the window has no insets controller (before API 30), unlike the library class,
     * which supports older levels.
     */
    private fun isLight(flag: Int) = window.insetsController!!.systemBarsAppearance and flag != 0

    private fun setLight(flag: Int, light: Boolean) =
        window.insetsController!!.setSystemBarsAppearance(if (light) flag else 0, flag)
}
