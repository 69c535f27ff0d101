package me.jalvavia.ui.sales.compose

import androidx.compose.ui.text.input.TextFieldValue

/**
 * Stanje polja za unos iznosa: trenutačni sadržaj polja i iznos uz njega.
 */
data class SplitAmountEdit(
    val field: TextFieldValue,
    val amount: String?,
)
