package me.jalvavia.ui.invoices

/** The step currently shown in the receipt flow. */
internal enum class ReceiptStep { RECEIPT, EMAIL, PREVIEW }
