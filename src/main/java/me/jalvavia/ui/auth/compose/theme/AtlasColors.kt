package me.jalvavia.ui.auth.compose.theme

import androidx.compose.ui.graphics.Color

// Atlas-specific color tokens used directly in component code
// (success, warning, status indicators and palette colors).
object AtlasColors {
    // Success scale
    val successLight: Color = Color(0xFFDCFCE7)
    /**
     * Values are packed as 0xAARRGGBB. The leading FF makes every token fully opaque, so none
     * blends with what lies beneath.
     */
    val success: Color = Color(0xFF10B981)
    val successDark: Color = Color(0xFF15803D)

    // Warning scale
    val warningLight: Color = Color(0xFFFEF3C7)
    /**
     * For text on light backgrounds, warningText is the high-contrast choice. This token is not
     * marked for that use.
     */
    val warning: Color = Color(0xFFD97706)
    val warningDark: Color = Color(0xFFF59E0B)
    // Warning text (high-contrast text on light background)
    val warningText: Color = Color(0xFFB45309)

    // Error text variant
    val errorText: Color = Color(0xFFDC2626)

    // Blue scale
    val blueLight: Color = Color(0xFFDBEAFE)
    val blue: Color = Color(0xFF3B82F6)
    val blueMuted: Color = Color(0xFFDCEEFC)
    val blueBorder: Color = Color(0xFFBFDBFE)

    // Purple / violet scale
    val purpleLight: Color = Color(0xFFF3E8FF)
    val purple: Color = Color(0xFF9333EA)
    val violetLight: Color = Color(0xFFEDE9FE)
    val violet: Color = Color(0xFF7C3AED)

    // Red scale
    val redLight: Color = Color(0xFFFEE2E2)
    val red: Color = Color(0xFFEF4444)
    val redDark: Color = Color(0xFFB91C1C)

    // Gray scale
    val grayLight: Color = Color(0xFFF8FAFC)
    val gray: Color = Color(0xFF64748B)
    val grayDark: Color = Color(0xFF374151)

    // Pink / indigo / emerald / cyan / green scale
    val pinkLight: Color = Color(0xFFFCE7F3)
    val pink: Color = Color(0xFFEC4899)
    val indigoLight: Color = Color(0xFFE0E7FF)
    val indigo: Color = Color(0xFF4F46E5)
    val emeraldLight: Color = Color(0xFFD1FAE5)
    val emerald: Color = Color(0xFF059669)
    val cyanLight: Color = Color(0xFFCFFAFE)
    val cyan: Color = Color(0xFF0891B2)
    val greenLighter: Color = Color(0xFFF0FDF4)
    /**
     * Despite its name, greenLight is a saturated tone. greenLighter is the pale one.
     */
    val greenLight: Color = Color(0xFF22C55E)
}
