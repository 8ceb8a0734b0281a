package com.nordevio.app.ui

import androidx.compose.ui.graphics.Color

/** 亮/暗主题的颜色令牌 */
data class WfColors(
    val bg: Color,
    val card: Color,
    val text: Color,
    val textSoft: Color,
    val line: Color,
    val accent: Color,
    val badgeBg: Color,
    val ok: Color,
    val codeBg: Color,
)
