package me.jalvavia.ui.sales.compose

/**
 * The display label of a non-charged VAT line: its [name], whether its code
 * is shown alongside ([showCode]), and an optional longer [description].
 */
data class ExemptionLabel(
    val name: String,
    val showCode: Boolean,
    val description: String? = null,
)
