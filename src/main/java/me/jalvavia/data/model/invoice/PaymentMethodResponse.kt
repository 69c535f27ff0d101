package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal
import me.jalvavia.util.PaymentMethodLabels

/**
 * Data-layer модел за payment method от сървърен response.
 */
data class PaymentMethodResponse(
    @SerializedName("paymentType") val paymentType: String?,
    @SerializedName("amount") val amount: BigDecimal?,
    @SerializedName("advanceInvoiceIic") val advanceInvoiceIic: String?,
    @SerializedName("companyCardNumber") val companyCardNumber: String?,
    @SerializedName("vouchers") val vouchers: List<String>?
) : Serializable {
    /** Label for [paymentType] — see [PaymentMethodItem.displayName]. */
    val displayLabel: String get() = PaymentMethodLabels.forApiType(paymentType)
}
