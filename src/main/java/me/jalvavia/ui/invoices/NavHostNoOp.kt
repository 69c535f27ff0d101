package me.jalvavia.ui.invoices

/** Radnja bez učinka. */
internal object NavHostNoOp : () -> Unit { override fun invoke() { } }
