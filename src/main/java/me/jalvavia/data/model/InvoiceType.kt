package me.jalvavia.data.model

/**
 * Tip računa
 */
enum class InvoiceType(
    val displayName: String,
    val requiresFiscalization: Boolean,
    val allowedPaymentMethods: Set<PaymentMethod>? = null
) {
    INVOICE("Promet", true),
    ADVANCE("Avans", true, setOf(PaymentMethod.WIRE_TRANSFER)), // Avans: fiskalizira se, dozvoljen samo bankovni prijenos
    PROFORMA("Predračun", false);

    /**
     * Provjera je li određeni način plaćanja dozvoljen za ovaj tip računa
     */
    fun isPaymentMethodAllowed(method: PaymentMethod): Boolean {
        // A null allowedPaymentMethods means no restriction, so only ADVANCE limits methods, and
        // only to WIRE_TRANSFER.
        return allowedPaymentMethods?.contains(method) ?: true
    }
}
