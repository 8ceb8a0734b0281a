/*
 * Supplies the app's colour tokens through a static composition local. WordFlowTheme picks the
 * dark or light palette, following the system setting unless isDark is given, and the content
 * reads it via LocalWf.current.
 */
package com.nordevio.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val LightWf = WfColors(
    bg = Color(0xFFF6F7F9),
    card = Color(0xFFFFFFFF),
    text = Color(0xFF32325D),
    textSoft = Color(0xFF6B7092),
    line = Color(0xFFE9ECEF),
    accent = Color(0xFF5E72E4),
    badgeBg = Color(0xFFEEF4FF),
    ok = Color(0xFF2DCE89),
    codeBg = Color(0xFFF7F8FB),
)

private val DarkWf = WfColors(
    bg = Color(0xFF191C22),
    card = Color(0xFF1F2430),
    text = Color(0xFFE7E9EF),
    textSoft = Color(0xFF9BA3B4),
    line = Color(0xFF333A46),
    accent = Color(0xFF7C8CF8),
    badgeBg = Color(0x297C8CF8),
    ok = Color(0xFF2DCE89),
    codeBg = Color(0xFF1B1F27),
)

/**
 * Defaults to the light palette, so composables read outside WordFlowTheme still get colours.
 */
val LocalWf = staticCompositionLocalOf { LightWf }

@Composable
fun WordFlowTheme(isDark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Because the local is static, switching palettes recomposes the whole provided subtree rather
    // than only the composables that read it.
    CompositionLocalProvider(LocalWf provides if (isDark) DarkWf else LightWf) {
        content()
    }
}
