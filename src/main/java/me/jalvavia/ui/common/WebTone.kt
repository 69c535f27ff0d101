/*
 * A fixed palette of color tones, each holding three shades. The text color is picked from the
 * theme when it is read, so code such as the unprinted receipt row reads WebTone.RED.text during
 * composition.
 */
package me.jalvavia.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * lightText defaults to c600, and of the ten tones only AMBER and YELLOW pass their own.
 */
enum class WebTone(
    val c500: Color,
    val c400: Color,
    val c600: Color,
    private val lightText: Color = c600,
) {
    GREEN(Color(0xFF22C55E), Color(0xFF4ADE80), Color(0xFF16A34A)),
    ROSE(Color(0xFFF43F5E), Color(0xFFFB7185), Color(0xFFE11D48)),
    RED(Color(0xFFEF4444), Color(0xFFF87171), Color(0xFFDC2626)),
    ORANGE(Color(0xFFF97316), Color(0xFFFB923C), Color(0xFFEA580C)),
    AMBER(Color(0xFFF59E0B), Color(0xFFFBBF24), Color(0xFFD97706), lightText = Color(0xFFB45309)),
    YELLOW(Color(0xFFEAB308), Color(0xFFFACC15), Color(0xFFCA8A04), lightText = Color(0xFFA16207)),
    TEAL(Color(0xFF14B8A6), Color(0xFF2DD4BF), Color(0xFF0D9488)),
    INDIGO(Color(0xFF6366F1), Color(0xFF818CF8), Color(0xFF4F46E5)),
    PURPLE(Color(0xFFA855F7), Color(0xFFC084FC), Color(0xFF9333EA)),
    SLATE(Color(0xFF64748B), Color(0xFF94A3B8), Color(0xFF475569));

    /** Text color for this tone: the lighter shade on dark themes, [lightText] otherwise. */
    val text: Color
        /**
         * Because the getter is composable, text can only be read from composable code.
         */
        @Composable
        get() = if (AtlasFormColors.isDark()) c400 else lightText
}
