package me.jalvavia.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/**
 * Theme-aware palette derivation shared across the forms so every field and
 * card surface adapts to the active M3 ColorScheme in light mode AND dark mode.
 *
 * [isDark] is detected by surface luminance. In dark mode fields and selected
 * chips fill with a surfaceVariant/outline blend for a visible boundary.
 */
object AtlasFormColors {

    /**
     * Dark is judged from surface luminance, not the system setting. Any scheme whose surface
     * is below 0.5 takes the dark branch.
     */
    @Composable
    fun isDark(): Boolean = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    /** Visible border for flat field/card surfaces. */
    val fieldBorder: Color
        /**
         * The 0.45 fraction places the color 45% of the way from surfaceVariant to outline.
         */
        @Composable get() = if (isDark()) lerp(
            MaterialTheme.colorScheme.surfaceVariant,
            MaterialTheme.colorScheme.outline,
            0.45f
        ) else MaterialTheme.colorScheme.outline

    /**
     * Fill for a "selected" chip/tile. Dark: a blend of surfaceVariant and
     * outline. Light: the surface color.
     */
    val selectedFill: Color
        @Composable get() = if (isDark()) lerp(
            MaterialTheme.colorScheme.surfaceVariant,
            MaterialTheme.colorScheme.outline,
            0.45f
        ) else MaterialTheme.colorScheme.surface

    /**
     * Fill for the segmented-selector container and the inactive option. Dark:
     * the surface color. Light: a surfaceVariant/outline blend.
     */
    val selectorContainer: Color
        /**
         * This inverts selectedFill. In light mode a selected tile (surface) sits on a darker 70%
         * blend, and in dark mode a 45% blend sits on plain surface. Either way the selection
         * stands out.
         */
        @Composable get() = if (isDark()) MaterialTheme.colorScheme.surface
        else lerp(
            MaterialTheme.colorScheme.surfaceVariant,
            MaterialTheme.colorScheme.outline,
            0.7f
        )

    /** Divider color, subtly visible in both modes. */
    val divider: Color
        @Composable get() = if (isDark()) lerp(
            MaterialTheme.colorScheme.surfaceVariant,
            MaterialTheme.colorScheme.outline,
            0.4f
        ) else MaterialTheme.colorScheme.outline

    /** Muted placeholder text. */
    val placeholder: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
}
