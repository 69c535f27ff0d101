/*
 * Builds the app's Material 3 theme from fixed light and dark palettes and lets saved settings
 * override parts of it. JalvaViaTheme picks light or dark from the preference. In dark mode it can
 * patch the dark scheme with custom colours, then derives the surface container tones. It also
 * tints the status bar and provides LocalButtonColors. The themed*ButtonColors helpers read that
 * local and fall back to scheme colours. SavedLookTheme collects the SettingsManager flows and
 * feeds them into JalvaViaTheme, so the UI recomposes whenever a saved setting changes.
 */
package me.jalvavia.ui.auth.compose.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import kotlin.math.ln
import kotlin.Pair
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.ClearFocusWhenKeyboardCloses

// ==================== JalvaVia Color Palette ====================

private val PrimaryColor = Color(0xFF1875AF)
private val PrimaryHover = Color(0xFF156499)
private val SuccessColor = Color(0xFF10B981)
private val WarningColor = Color(0xFFF59E0B)
private val ErrorColor = Color(0xFFDC2626)

/**
 * MutedBackground and SecondaryBackground hold the same value, so surfaceVariant and secondary
 * look the same in the light scheme.
 */
private val AppBackground = Color(0xFFEDF4FA)
private val CardBackground = Color(0xFFFFFFFF)
private val SecondaryBackground = Color(0xFFF8FAFC)
private val MutedBackground = Color(0xFFF8FAFC)
private val BorderColor = Color(0xFFE2E8F0)

private val TextPrimary = Color(0xFF1A1A27)
private val TextSecondary = Color(0xFF64748B)

// ==================== Light ColorScheme ====================

private val LightColorScheme = lightColorScheme(
    // Primary
    primary = PrimaryColor,
    onPrimary = Color.White,
    primaryContainer = Color(0x331875AF), // pill tint
    onPrimaryContainer = TextPrimary,
    inversePrimary = Color(0xFF7DD3FC),

    // Secondary
    secondary = SecondaryBackground,
    onSecondary = TextPrimary,
    secondaryContainer = Color(0xFFF8FAFC),
    onSecondaryContainer = TextPrimary,

    // Tertiary — success color
    tertiary = SuccessColor,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFDCFCE7),
    onTertiaryContainer = Color(0xFF15803D),

    // Error color
    error = ErrorColor,
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFFB91C1C),

    // Inverse surface
    inverseSurface = Color(0xFF1F2937),
    inverseOnSurface = Color(0xFFF1F5F9),

    // Background / Surface
    background = AppBackground,
    onBackground = TextPrimary,
    surface = CardBackground,
    onSurface = TextPrimary,
    surfaceVariant = MutedBackground,
    onSurfaceVariant = TextSecondary,

    // Outline
    outline = BorderColor,
    outlineVariant = BorderColor,

    // Scrim (alpha(#000000, 0.80) baked in)
    scrim = Color(0xCC000000),
)

// ==================== Dark ColorScheme ====================

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF5BA8D8),
    onPrimary = Color(0xFF003354),
    primaryContainer = Color(0xFF0D4F7A),
    onPrimaryContainer = Color(0xFFCCE5F5),
    inversePrimary = Color(0xFF0369A1),
    secondary = Color(0xFF8FBDD6),
    onSecondary = Color(0xFF0A3247),
    secondaryContainer = Color(0xFF1E4A5F),
    onSecondaryContainer = Color(0xFFD4E9F3),
    tertiary = Color(0xFF4ADE80),
    onTertiary = Color(0xFF003919),
    tertiaryContainer = Color(0xFF005228),
    onTertiaryContainer = Color(0xFFB7F5CB),
    error = Color(0xFFF87171),
    onError = Color(0xFF600000),
    errorContainer = Color(0xFF8C1D18),
    onErrorContainer = Color(0xFFFECACA),
    background = Color(0xFF0F1A24),
    onBackground = Color(0xFFE8EEF2),
    surface = Color(0xFF162431),
    onSurface = Color(0xFFE8EEF2),
    surfaceVariant = Color(0xFF243342),
    onSurfaceVariant = Color(0xFFA8B9C5),
    outline = Color(0xFF4A6275),
    outlineVariant = Color(0xFF344453),
    inverseSurface = Color(0xFFE8EEF2),
    inverseOnSurface = Color(0xFF162431),
    scrim = Color(0xCC000000),
)

// ==================== Shapes ====================

private val AtlasShapes = Shapes(
    extraSmall = androidx.compose.foundation.shape.RoundedCornerShape(2.dp),
    small = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
    medium = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
    large = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
    extraLarge = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
)

// ==================== Button Colors ====================

/**
 * Simplified state for themed button composables.
 * Screens that want themed buttons read this via [LocalButtonColors].current.
 * Defaults to null values which means "use the theme defaults".
 */
val LocalButtonColors: ProvidableCompositionLocal<SettingsManager.ButtonColors> = compositionLocalOf {
    // Used when no JalvaViaTheme is above the caller; every field is then null, so each themed
    // helper falls back to MaterialTheme or fixed colours.
    SettingsManager.ButtonColors()
}

// ==================== Icon Chip Colors ====================

@Composable
fun iconChipColors(defaultChipBg: Color, defaultIconTint: Color): Pair<Color, Color> {
    // Dark surfaces, meaning luminance below 0.5, get a derived pair and ignore defaultChipBg. The
    // first value is the chip background and the second is the icon tint.
    return if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) {
        // The chip becomes the tint at 25% alpha, and the icon moves 40% of the way toward white
        // so it stays readable on the dark chip.
        defaultIconTint.copy(alpha = 0.25f) to lerp(defaultIconTint, Color.White, 0.4f)
    } else {
        defaultChipBg to defaultIconTint
    }
}

// ==================== Tonal Surface Containers ====================

/**
 * Generates M3's tonal surface container hierarchy from [surface] + [surfaceTint].
 */
private fun ColorScheme.withSurfaceContainers(): ColorScheme {
    // surfaceContainerLowest is the plain surface. The three middle levels are tinted by
    // elevation, and Highest and Bright reuse surfaceVariant. Because this runs after any custom
    // dark override, a custom card colour feeds every derived level.
    return copy(
        surfaceContainerLowest = surface,
        surfaceContainerLow = surfaceAtElevation(1f),
        surfaceContainer = surfaceAtElevation(3f),
        surfaceContainerHigh = surfaceAtElevation(6f),
        surfaceContainerHighest = surfaceVariant,
        surfaceDim = background,
        surfaceBright = surfaceVariant,
    )
}

private fun ColorScheme.surfaceAtElevation(elevationDp: Float): Color {
    // The tint alpha grows logarithmically with elevation. Elevation 1 gives (4.5·ln 2 + 2)/100 ≈
    // 0.051, 3 gives ≈ 0.082 and 6 gives ≈ 0.108; elevation 0 would still give 0.02.
    val alpha = (4.5f * ln(1f + elevationDp) + 2f) / 100f
    // Blending the partly transparent tint over surface yields an opaque colour, so containers
    // never show what lies beneath them.
    return surfaceTint.copy(alpha = alpha).compositeOver(surface)
}

// ==================== Themed Helper Functions ====================
// These return ButtonColors that read from LocalButtonColors, falling back to theme defaults.

@Composable
fun themedPrimaryButtonColors(): ButtonColors {
    // Each non-null field is an ARGB Int turned into a Color; a null field means the scheme colour
    // is used.
    val btn = LocalButtonColors.current
    val bg = btn.primaryBackground?.let { Color(it) } ?: MaterialTheme.colorScheme.primary
    val tx = btn.primaryText?.let { Color(it) } ?: MaterialTheme.colorScheme.onPrimary
    return ButtonDefaults.buttonColors(
        containerColor = bg,
        contentColor = tx,
    )
}

@Composable
fun themedDangerButtonColors(): ButtonColors {
    val btn = LocalButtonColors.current
    // The fallback follows the error slot, so it changes between the light and dark schemes.
    val bg = btn.dangerBackground?.let { Color(it) } ?: MaterialTheme.colorScheme.error
    val tx = btn.dangerText?.let { Color(it) } ?: MaterialTheme.colorScheme.onError
    return ButtonDefaults.buttonColors(
        containerColor = bg,
        contentColor = tx,
    )
}

@Composable
fun themedSuccessButtonColors(): ButtonColors {
    val btn = LocalButtonColors.current
    // The fallback here does not come from the colour scheme, so it stays the same in light and
    // dark mode unless successBackground is set.
    val bg = btn.successBackground?.let { Color(it) } ?: AtlasColors.successDark
    val tx = btn.successText?.let { Color(it) } ?: Color.White
    return ButtonDefaults.buttonColors(
        containerColor = bg,
        contentColor = tx,
    )
}

@Composable
fun themedSecondaryButtonColors(): ButtonColors {
    val btn = LocalButtonColors.current
    // In the light scheme, secondary is the pale background colour and onSecondary is the primary
    // text colour, so this is a low-contrast button by default.
    val bg = btn.secondaryBackground?.let { Color(it) } ?: MaterialTheme.colorScheme.secondary
    val tx = btn.secondaryText?.let { Color(it) } ?: MaterialTheme.colorScheme.onSecondary
    return ButtonDefaults.buttonColors(
        containerColor = bg,
        contentColor = tx,
    )
}

/** Returns the theme-aware primary color from LocalButtonColors. */
@Composable
fun themedPrimaryColor(): Color {
    val btn = LocalButtonColors.current
    // This uses the same fallback rule as themedPrimaryButtonColors, so non-button elements match
    // the primary button.
    return btn.primaryBackground?.let { Color(it) } ?: MaterialTheme.colorScheme.primary
}

/** Returns the theme-aware on-primary color from LocalButtonColors. */
@Composable
fun themedOnPrimaryColor(): Color {
    val btn = LocalButtonColors.current
    return btn.primaryText?.let { Color(it) } ?: MaterialTheme.colorScheme.onPrimary
}

/** Themed TopAppBar colors that use the surface color instead of primary. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun themedTopAppBarColors(): TopAppBarColors {
    // Both the normal and scrolled container use surface, so the bar keeps its colour while
    // content scrolls under it.
    val s = MaterialTheme.colorScheme
    return TopAppBarDefaults.topAppBarColors(
        containerColor = s.surface,
        scrolledContainerColor = s.surface,
        navigationIconContentColor = s.onSurface,
        titleContentColor = s.onSurface,
        actionIconContentColor = s.onSurface,
    )
}

/**
 * The caller supplies all inputs. customDarkColors is ignored in light mode, and buttonColors
 * reaches content only through LocalButtonColors.
 */
@Composable
fun JalvaViaTheme(
    themePreference: ThemePreference = ThemePreference.SYSTEM,
    textScale: Float = 1.0f,
    customDarkColors: CustomDarkModeColors? = null,
    buttonColors: SettingsManager.ButtonColors = SettingsManager.ButtonColors(),
    content: @Composable () -> Unit,
) {
    // SYSTEM re-reads the device setting on recomposition, so a system dark-mode switch updates
    // the theme.
    val darkTheme = when (themePreference) {
        ThemePreference.SYSTEM -> isSystemInDarkTheme()
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }

    val colorScheme = if (darkTheme) {
        if (customDarkColors != null) {
            // Only the listed slots can be overridden; each null field keeps the DarkColorScheme
            // value.
            DarkColorScheme.copy(
                background = customDarkColors.background ?: DarkColorScheme.background,
                surface = customDarkColors.card ?: DarkColorScheme.surface,
                primary = customDarkColors.primary ?: DarkColorScheme.primary,
                onPrimary = customDarkColors.primaryForeground ?: DarkColorScheme.onPrimary,
                surfaceVariant = customDarkColors.muted ?: DarkColorScheme.surfaceVariant,
                onSurfaceVariant = customDarkColors.mutedForeground ?: DarkColorScheme.onSurfaceVariant,
                outline = customDarkColors.border ?: DarkColorScheme.outline,
                outlineVariant = customDarkColors.border?.let {
                    // outlineVariant has no setting of its own: it is the custom border moved 40%
                    // toward the effective background. If border is null, the default dark
                    // outlineVariant is used.
                    lerp(it, customDarkColors.background ?: DarkColorScheme.background, 0.4f)
                } ?: DarkColorScheme.outlineVariant,
            )
        } else {
            // Without custom colours, the built-in dark scheme is used as is.
            DarkColorScheme
        }
    } else {
        LightColorScheme
    }.withSurfaceContainers()

    // Update status bar color to match the current surface color
    val view = LocalView.current
    // Edit mode means a layout preview, where no window is there to change.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar follows every change of
        // colour scheme.
        SideEffect {
            // The view's context must be an Activity for this cast to succeed.
            val window = (view.context as Activity).window
            @Suppress("DEPRECATION")
            window.statusBarColor = colorScheme.surface.toArgb()
            // Light status bar appearance means dark icons, so they are chosen when the surface is
            // light (luminance above 0.5).
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars =
                colorScheme.surface.luminance() > 0.5f
        }
    }

    // Only an exact 1.0 reuses the shared typography; any other value builds a scaled copy on each
    // composition.
    val scaledTypography = if (textScale == 1.0f) typography else createTypography(textScale)

    // The local is provided outside MaterialTheme, so the themed helpers called from content see
    // both the button overrides and the colour scheme.
    CompositionLocalProvider(
        LocalButtonColors provides buttonColors,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = AtlasShapes,
            typography = scaledTypography,
        ) {
            // This is composed once per theme root, ahead of the screen content.
            ClearFocusWhenKeyboardCloses()
            content()
        }
    }
}

/** [JalvaViaTheme] in the look saved in Podešavanja → Izgled (theme, text size, dark and button colours), following its changes. */
@Composable
fun SavedLookTheme(settingsManager: SettingsManager = JalvaViaApplication.instance.settingsManager, content: @Composable () -> Unit) {
    // The delegated state makes this composable recompose when the dark-colour setting changes,
    // just like the other collected flows below.
    val dark by settingsManager.darkModeColors.collectAsState()
    // ThemePreference.valueOf maps the saved enum by name, so both enums must keep matching
    // constant names or valueOf throws.
    JalvaViaTheme(
        themePreference = ThemePreference.valueOf(settingsManager.theme.collectAsState().value.name),
        textScale = settingsManager.appTextScale.collectAsState().value,
        customDarkColors = with(dark) {
            // This helper turns each nullable ARGB Int into a nullable Color, keeping null as "not
            // set".
            fun c(argb: Int?) = argb?.let { Color(it) }
            // A non-null CustomDarkModeColors is always passed, so in dark mode the copy branch in
            // JalvaViaTheme always runs. Unset fields fall back one by one there.
            CustomDarkModeColors(c(background), c(card), c(primary), c(primaryForeground), c(muted), c(mutedForeground), c(border))
        },
        buttonColors = settingsManager.buttonColors.collectAsState().value,
        content = content,
    )
}
