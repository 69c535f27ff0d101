package me.jalvavia.ui.auth.compose.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified

// ==================== Typography ====================

/** The app's base type scale (Material 3 defaults), used as is at text scale 1.0. */
val typography: Typography = Typography()

/**
 * The base type scale with every font size and line height multiplied by [scale], so the
 * operator's text-size setting applies to all Material text styles at once.
 */
fun createTypography(scale: Float): Typography = with(typography) {
    Typography(
        displayLarge = displayLarge.scaled(scale),
        displayMedium = displayMedium.scaled(scale),
        displaySmall = displaySmall.scaled(scale),
        headlineLarge = headlineLarge.scaled(scale),
        headlineMedium = headlineMedium.scaled(scale),
        headlineSmall = headlineSmall.scaled(scale),
        titleLarge = titleLarge.scaled(scale),
        titleMedium = titleMedium.scaled(scale),
        titleSmall = titleSmall.scaled(scale),
        bodyLarge = bodyLarge.scaled(scale),
        bodyMedium = bodyMedium.scaled(scale),
        bodySmall = bodySmall.scaled(scale),
        labelLarge = labelLarge.scaled(scale),
        labelMedium = labelMedium.scaled(scale),
        labelSmall = labelSmall.scaled(scale),
    )
}

private fun TextStyle.scaled(scale: Float): TextStyle = copy(
    fontSize = fontSize.scaledBy(scale),
    lineHeight = lineHeight.scaledBy(scale),
)

// An unspecified size (e.g. no line height) stays unspecified.
private fun TextUnit.scaledBy(scale: Float): TextUnit = if (isSpecified) this * scale else this
