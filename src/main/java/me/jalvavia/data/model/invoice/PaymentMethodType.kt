package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import me.jalvavia.util.PaymentMethodLabels

/**
 * Payment type codes with their wire values. Every `name` below is the wire
 * value except `OTHER_CASH`, whose wire [apiValue] is the hyphenated
 * `"OTHER-CASH"`.
 */
enum class PaymentMethodType {
    @SerializedName("BANKNOTE") BANKNOTE,
    @SerializedName("CARD") CARD,
    @SerializedName("ACCOUNT") ACCOUNT,
    @SerializedName("BUSINESSCARD") BUSINESSCARD,
    /**
     * Kotlin names cannot contain a hyphen, so this annotation is what makes Gson read and write
     * "OTHER-CASH".
     */
    @SerializedName("OTHER-CASH") OTHER_CASH,
    @SerializedName("OTHER") OTHER,
    @SerializedName("ORDER") ORDER,
    @SerializedName("COMPANY") COMPANY,
    @SerializedName("SVOUCHER") SVOUCHER,
    @SerializedName("FACTORING") FACTORING;

    /** Wire value exactly as the backend vocabulary expects. */
    val apiValue: String get() = name.replace("_CASH", "-CASH").let { if (name == "OTHER_CASH") "OTHER-CASH" else it }

    /**
     * Label for [apiValue] — delegates to [PaymentMethodLabels].
     */
    val displayName: String get() = PaymentMethodLabels.forApiType(apiValue)

    /**
     * Methods that require a customer. The rest (BANKNOTE, CARD, OTHER,
     * SVOUCHER, FACTORING) do not.
     */
    val requiresCustomer: Boolean get() = this in setOf(ACCOUNT, BUSINESSCARD, OTHER_CASH, ORDER, COMPANY)

    companion object {
        // Matching is case-sensitive. "OTHER-CASH" and "OTHER_CASH" both map to OTHER_CASH, and an
        // unknown value returns null instead of throwing.
        fun fromApiValue(value: String): PaymentMethodType? =
            entries.firstOrNull { it.name == value || it.name == value.replace("-", "_") || it == OTHER_CASH && value == "OTHER-CASH" }
    }
}
