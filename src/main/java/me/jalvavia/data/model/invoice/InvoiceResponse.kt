/*
 * Gson-mapped response for one invoice, with fiscal identifiers, totals and links at top level and
 * the snapshot, lines and payment methods inside the nested invoice. The accessors below read
 * through that nested object null-safely and yield null when it is absent, so callers need no
 * separate check on invoice.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

data class InvoiceResponse(
    @SerializedName("invoiceId")
    val invoiceId: Int? = null,
    @SerializedName("accepted")
    val accepted: Boolean? = null,
    @SerializedName("correlationId")
    val correlationId: String? = null,
    
    @SerializedName("invoiceNumber")
    val invoiceNumber: String?,
    @SerializedName("fic")
    val fic: String?,
    @SerializedName("ikof")
    val ikof: String?,
    @SerializedName("iic")
    val iic: String?,
    @SerializedName("issueDatetime")
    val issueDatetime: String?,
    @SerializedName("totalPrice")
    val totalPrice: String?,
    @SerializedName("qrCodeUrl")
    val qrCodeUrl: String?,
    @SerializedName("pdfUrl")
    val pdfUrl: String?,
    
    @SerializedName("invoice")
    val invoice: FullInvoice?,
    
    ) : Serializable {
    
    // Falls back to zero when the total price is missing or not a number
    val totalPriceWithVat: BigDecimal 
        get() = try {
            // Parses the string exactly, so "123.40" keeps scale 2. A null totalPrice throws here,
            // and that is caught below like any malformed text.
            BigDecimal(totalPrice)
        } catch (_: Exception) {
            BigDecimal.ZERO
        }

    fun resolveInvoiceSnapshot(): InvoiceSnapshot? = invoice?.invoiceSnapshot

    /**
     * Recomputed on each read and never cached.
     */
    val invoiceLines: List<InvoiceLineResponse>? get() = invoice?.invoiceLines

    val paymentMethods: List<PaymentMethodResponse>? get() = invoice?.paymentMethods
}
