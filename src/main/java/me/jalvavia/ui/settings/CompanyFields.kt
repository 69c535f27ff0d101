package me.jalvavia.ui.settings

/**
 * Štyri polia firmy + Compact header/note.
 */
data class CompanyFields(
    val name: String,
    val street: String,
    val city: String,
    val zip: String,
    val header: String,
    val note: String,
)
