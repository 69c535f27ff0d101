package me.jalvavia.ui.auth.compose.theme

import androidx.compose.ui.graphics.Color

/**
 * Optional custom dark-mode colors. Any field left null is not
 * overridden.
 */
data class CustomDarkModeColors(
    val background: Color? = null,
    val card: Color? = null,
    val primary: Color? = null,
    val primaryForeground: Color? = null,
    val muted: Color? = null,
    val mutedForeground: Color? = null,
    val border: Color? = null
)
