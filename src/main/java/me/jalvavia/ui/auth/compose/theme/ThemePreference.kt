package me.jalvavia.ui.auth.compose.theme

/**
 * Theme mode preference. SYSTEM follows the system setting;
 * LIGHT/DARK are explicit overrides.
 */
enum class ThemePreference { SYSTEM, LIGHT, DARK }
