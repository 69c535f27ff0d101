/*
 * Holds one invoice as decoded by Gson from JSON keys that match each SerializedName, and as
 * passed between components through Java serialization. Most fields are nullable, and several
 * carry Kotlin defaults so callers can leave them out when building an instance in code. The four
 * Transient fields carry local sync-outbox state, and neither Gson nor Java serialization writes
 * them. The computed members turn raw fields into display values: a parsed status, a list
 * timestamp, a short invoice number and a filtered customer name.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Calendar
import me.jalvavia.util.shortFiscalNumber

/**
 * Being a data class, equality, hashCode and copy cover every constructor field, including the
 * mutable Transient bookkeeping vars. Two copies of the same invoice with different attempt counts
 * therefore compare unequal.
 */
data class InvoiceListResponse(
    @SerializedName("id") val id: Int,
    @SerializedName("invoiceNumber") val invoiceNumber: String?,
    @SerializedName("internalNumber") val internalNumber: Int?,
    @SerializedName("status") val status: String,
    @SerializedName("invoiceType") val invoiceType: String,
    @SerializedName("invType") val invType: String?,
    @SerializedName("iicRef") val iicRef: String?,
    @SerializedName("originalIssueDateTime") val originalIssueDateTime: String?,
    @SerializedName("paymentMethods") val paymentMethods: List<PaymentMethodItem>?,
    @SerializedName("issueDatetime") val issueDatetime: String?,
    @SerializedName("sendDatetime") val sendDatetime: String?,
    @SerializedName("payDeadline") val payDeadline: String?,
    @SerializedName("taxPeriod") val taxPeriod: String?,
    @SerializedName("supplyDate") val supplyDate: String?,
    @SerializedName("customerName") val customerName: String?,
    @SerializedName("customerIdNumber") val customerIdNumber: String?,
    @SerializedName("customerIdentificationType") val customerIdentificationType: String?,
    @SerializedName("customerSecondaryVatNumber") val customerSecondaryVatNumber: String? = null,
    @SerializedName("customerTaxCardNumber") val customerTaxCardNumber: String? = null,
    @SerializedName("customerAddress") val customerAddress: String?,
    @SerializedName("customerCity") val customerCity: String?,
    @SerializedName("customerPostalCode") val customerPostalCode: String?,
    @SerializedName("customerCountry") val customerCountry: String?,
    @SerializedName("customerPhone") val customerPhone: String?,
    @SerializedName("customerEmail") val customerEmail: String?,
    @SerializedName("totalPriceWithoutVat") val totalPriceWithoutVat: Double,
    @SerializedName("totalVatAmount") val totalVatAmount: Double,
    @SerializedName("totalPrice") val totalPrice: Double,
    @SerializedName("totalDiscount") val totalDiscount: Double,
    @SerializedName("notes") val notes: String?,
    @SerializedName("operatorCode") val operatorCode: String?,
    @SerializedName("createdByUserId") val createdByUserId: Int? = null,
    @SerializedName("invoiceSnapshot") val invoiceSnapshot: InvoiceSnapshotData?,
    @SerializedName("invoiceLines") val invoiceLines: List<InvoiceLineItem>?,
    @SerializedName("contact") val contact: InvoiceContactSummary?,
    @SerializedName("businessUnit") val businessUnit: BusinessUnitInfo?,
    @SerializedName("montenegroInvoice") val montenegroInvoice: MontenegroInvoiceInfo?,
    @SerializedName("correctedByInvoiceId") val correctedByInvoiceId: Int?,
    @SerializedName("replacedInvoiceId") val replacedInvoiceId: Int?,
    @SerializedName("createdFromInvoiceId") val createdFromInvoiceId: Int?,
    // Restaurant table/summary fields
    @SerializedName("tableName") val tableName: String? = null,
    @SerializedName("sectionName") val sectionName: String? = null,
    @SerializedName("tableId") val tableId: Int? = null,
    @SerializedName("summaryReferences") val summaryReferences: List<SummaryReference>? = null,
    @SerializedName("consumedBySummaryId") val consumedBySummaryId: Int? = null,
    @SerializedName("consumedBySummary") val consumedBySummary: ConsumedBySummary? = null,
    // Fallback for listDatetime when issueDatetime is missing or blank.
    @SerializedName("createdAt") val createdAt: String? = null,
    // --- Sync engine bookkeeping (set locally, excluded from serialization) ---
    @Transient var outboxId: Long? = null,
    @Transient var syncError: String? = null,
    @Transient var lastAttemptAt: Long? = null,
    @Transient var attempts: Int = 0,
) : Serializable {

    // The string is parsed again on every read. valueOf needs an exact, case-sensitive match with
    // a constant name, so a value such as a lower-case variant of a valid name gives null.
    val statusEnum: InvoiceStatus?
        get() = try {
            InvoiceStatus.valueOf(status)
        } catch (e: Exception) {
            // Catching every exception turns any status that matches no constant into null, so
            // callers must handle a missing enum value instead of a crash.
            null
        }

    /** True if this invoice has been corrected by another invoice. */
    fun isCorrected(): Boolean = correctedByInvoiceId != null

    /**
     * Datetime for list display: `issueDatetime`, falling back to `createdAt`;
     * null when both are missing or blank.
     */
    val listDatetime: String?
        get() = issueDatetime?.takeIf { it.isNotBlank() } ?: createdAt?.takeIf { it.isNotBlank() }

    /**
     * Formatted display invoice number: "{ordNum}/{year}" when the snapshot has an
     * order number, otherwise the shortened fiscal number.
     * Year is derived from issueDatetime, falling back to current year.
     */
    fun getShortInvoiceNumber(): String {
        // The snapshot's order number decides which format is used. The year is only used when the
        // order number is present.
        val ordNum = invoiceSnapshot?.invOrdNum
        // Only the first four characters are kept, so a timestamp that starts with a four-digit
        // year yields that year. The fallback reads the device's current calendar year each time
        // the method is called.
        val year = issueDatetime?.takeIf { it.isNotBlank() }?.take(4) ?: Calendar.getInstance().get(Calendar.YEAR).toString()
        // For example, an order number of 17 with issueDatetime starting with year YYYY gives
        // "17/YYYY".
        if (ordNum != null) return "$ordNum/$year"
        // An em dash is shown when shortFiscalNumber returns null, so the method never returns
        // null.
        return shortFiscalNumber(invoiceNumber) ?: "—"
    }

    /**
     * Customer name for display.
     * Filters out the "Anonimni kupac" placeholder and blank names — returns "" for those.
     */
    val displayCustomerName: String
        get() = customerName?.takeIf { it != "Anonimni kupac" && it.isNotBlank() } ?: ""
}
