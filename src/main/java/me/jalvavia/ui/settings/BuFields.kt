package me.jalvavia.ui.settings

/**
 * Upraviteľné polia obchodnej jednotky (BU).
 */
data class BuFields(
    val name: String,
    val street: String,
    val city: String,
    val zip: String,
)
