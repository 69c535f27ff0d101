package me.jalvavia.ui.invoices

/** How the receipt flow is hosted: as a full page or as a dialog. */
enum class ReceiptPresentation { PAGE, DIALOG }
