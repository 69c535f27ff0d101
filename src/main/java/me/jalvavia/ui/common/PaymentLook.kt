package me.jalvavia.ui.common

import androidx.compose.ui.graphics.Color

/**
 * A payment method's presentation.
 *
 * @property glyph the icon.
 * @property accent optional accent color for the method.
 * @property chipBg optional fixed-color chip background.
 * @property lightIcon optional icon color used on [chipBg].
 */
data class PaymentLook(
    val glyph: Lucide,
    val accent: Color? = null,
    val chipBg: Color? = null,
    val lightIcon: Color? = null,
)
