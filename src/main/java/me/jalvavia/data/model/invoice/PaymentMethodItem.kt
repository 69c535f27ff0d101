package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import me.jalvavia.util.PaymentMethodLabels

/**
 * Line of a split/multi-mode payment: `{paymentType, amount, [advanceInvoiceIic],
 * [companyCardNumber], [vouchers]}`.
 */
data class PaymentMethodItem(
    @SerializedName("paymentType") val paymentType: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("advanceInvoiceIic") val advanceInvoiceIic: String? = null,
    @SerializedName("companyCardNumber") val companyCardNumber: String? = null,
    @SerializedName("vouchers") val vouchers: List<String>? = null
) : Serializable {
    /**
     * Label for the raw [paymentType], taken from [PaymentMethodLabels].
     */
    val displayName: String get() = PaymentMethodLabels.forApiType(paymentType)
}
