package me.jalvavia.data.model

import me.jalvavia.util.PaymentMethodLabels

enum class PaymentMethod(
    val apiValue: String,
    val requiresCustomer: Boolean = false,
    private val ownLabel: String? = null
) {
    CASH("BANKNOTE"),
    CARD("CARD"),

    // Bezgotovinske metode
    WIRE_TRANSFER("ACCOUNT", requiresCustomer = true),              // Wire transfer / bank - zahtijeva customer
    /**
     * Shares OTHER-CASH with OTHER_CASH but is declared first, so fromApiValue("OTHER-CASH")
     * yields CASH_INVOICE.
     */
    CASH_INVOICE("OTHER-CASH", requiresCustomer = true, ownLabel = "Gotovinski račun"),
    BUSINESS_CARD("BUSINESSCARD", requiresCustomer = true),         // Poslovna kartica - zahtijeva customer
    VOUCHER("SVOUCHER"),                                            // Poklon bon
    COMPANY("COMPANY", requiresCustomer = true),                    // Zahtijeva customer ID
    ORDER("ORDER", requiresCustomer = true),                        // Nalog za plaćanje - zahtijeva customer
    FACTORING("FACTORING", requiresCustomer = true),                // Zahtijeva customer

    // Ostalo (bezgotovina)
    OTHER("OTHER", requiresCustomer = false, ownLabel = "Ostalo (bezgotovina)"),

    // Cash tipovi
    OTHER_CASH("OTHER-CASH"),

    // Mješovito plaćanje (split payment)
    SPLIT("MULTIPLE", requiresCustomer = false, ownLabel = "Mješovito plaćanje");

    /**
     * ownLabel wins; otherwise the label is looked up by apiValue, so OTHER_CASH and CASH_INVOICE
     * differ only through ownLabel.
     */
    val displayName: String get() = ownLabel ?: PaymentMethodLabels.forApiType(apiValue)

    companion object {
        fun fromApiValue(value: String): PaymentMethod? {
            // Exact, case-sensitive match. Returns null for unknown values; on a shared apiValue
            // the earliest declared entry wins.
            return PaymentMethod.entries.find { it.apiValue == value }
        }

        /**
         * Vraća listu selectable PaymentMethods za POS dialog.
         *
         * Struktura:
         * 1. CASH - Gotovinsko
         * 2. CARD - Kartično
         * 3. OTHER - "Bezgotovinsko"
         * 4. SPLIT - "Mješovito plaćanje"
         * 5. WIRE_TRANSFER, BUSINESS_CARD, CASH_INVOICE
         */
        fun getSelectablePaymentMethods(): List<PaymentMethod> {
            // List order is the dialog order. VOUCHER, COMPANY, ORDER, FACTORING and OTHER_CASH
            // are never offered here.
            return listOf(
                CASH,           // Gotovinsko
                CARD,           // Kartično
                OTHER,          // Bezgotovinsko
                SPLIT,          // Mješovito plaćanje
                WIRE_TRANSFER,  // Bezgotovinski - wire transfer / bank
                BUSINESS_CARD,  // Bezgotovinski - poslovna kartica
                CASH_INVOICE    // Bezgotovinski - gotovinski račun
            )
        }

        /**
         * Vraća user-friendly label za API payment method tip.
         */
        fun getLabelForApiValue(apiValue: String): String =
            PaymentMethodLabels.forApiType(apiValue)
    }
}
