/*
 * Possible recipient origins, each carrying a fixed display label.
 */
package me.jalvavia.ui.invoices

enum class RecipientSource(val label: String) {
    CUSTOMER("Kupac"),
    SECONDARY("Dodatni email kupca"),
    BOOKKEEPING("Naše knjigovodstvo"),
}
