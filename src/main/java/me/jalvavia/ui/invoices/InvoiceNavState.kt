package me.jalvavia.ui.invoices

/** Profondeur courante de la pile de reçus avec l'entrée affichée (null si
 *  aucune). */
internal data class InvoiceNavState(val depth: Int, val entry: InvoiceNavEntry?)
