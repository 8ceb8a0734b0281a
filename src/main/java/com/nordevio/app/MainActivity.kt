/*
 * Builds the app's only screen and decides whether it is drawn dark or light, using a remembered
 * override that falls back to the system setting. That choice also sets the system bar icon
 * contrast and is passed into the theme and the word pager. The pager's toggle callback writes the
 * override, which recomposes everything with the new theme.
 */
package com.nordevio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import com.nordevio.app.ui.WordFlowTheme
import com.nordevio.app.ui.WordPagerScreen
import com.nordevio.app.ui.LocalWf

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val systemDark = isSystemInDarkTheme()
            // theme override: null = follow system, true/false = forced
            val themeOverride = remember { mutableStateOf<Boolean?>(null) }
            // The system value applies only while the override is null; once toggled, the stored
            // choice wins even if the system setting later changes.
            val isDark = themeOverride.value ?: systemDark

            // dark status and navigation bar icons on a light theme, light icons on a dark one
            SideEffect {
                // SideEffect runs after each successful composition, so the bar icons change
                // whenever isDark does.
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = !isDark
                controller.isAppearanceLightNavigationBars = !isDark
            }

            WordFlowTheme(isDark = isDark) {
                Surface(modifier = Modifier.fillMaxSize(), color = LocalWf.current.bg) {
                    // Toggling stores the opposite of what is shown, so the first tap in
                    // follow-system mode pins the inverse of systemDark; nothing here sets the
                    // override back to null.
                    WordPagerScreen(
                        isDark = isDark,
                        onToggleTheme = { themeOverride.value = !isDark },
                    )
                }
            }
        }
    }
}
