/*
 * Holds the body of an invoice request as mutable properties, which Gson maps to JSON keys of the
 * same names. It also defines nested types for line items and payment items. Callers fill in the
 * fields and then serialise the whole object. The nested item types implement Java Serializable,
 * but the outer class does not.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

class InvoiceRequest {

    // ── Core ────────────────────────────────────────────────────────────────
    @SerializedName("posTerminalId")
    var posTerminalId: Int = 0

    /**
     * The Int terminal and business unit ids default to 0 rather than null, so an unset id is
     * still sent as 0 instead of being left out.
     */
    @SerializedName("businessUnitId")
    var businessUnitId: Int = 0

    /**
     * Under Gson's default settings, nullable fields left null are omitted from the JSON, so the
     * receiver sees the key as absent rather than as null.
     */
    @SerializedName("contactId")
    var contactId: Int? = null

    /**
     * This field is non-null and has a default, so every request carries a type. It stays
     * "INVOICE" unless a caller overwrites it.
     */
    @SerializedName("invType")
    var invType: String = "INVOICE"

    @SerializedName("taxPeriod")
    var taxPeriod: String? = null

    @SerializedName("supplyDate")
    var supplyDate: String? = null

    @SerializedName("issueDatetime")
    var issueDatetime: String? = null

    @SerializedName("payDeadline")
    var payDeadline: String? = null

    @SerializedName("customerIdNumber")
    var customerIdNumber: String? = null

    @SerializedName("customerIdentificationType")
    var customerIdentificationType: String? = null

    @SerializedName("customerSecondaryVatNumber")
    var customerSecondaryVatNumber: String? = null

    @SerializedName("customerTaxCardNumber")
    var customerTaxCardNumber: String? = null

    @SerializedName("customerAddress")
    var customerAddress: String? = null

    @SerializedName("customerCity")
    var customerCity: String? = null

    @SerializedName("customerCountry")
    var customerCountry: String? = null

    @SerializedName("customerPostalCode")
    var customerPostalCode: String? = null

    @SerializedName("customerName")
    var customerName: String? = null

    @SerializedName("customerBankAccount")
    var customerBankAccount: String? = null

    @SerializedName("customerPhone")
    var customerPhone: String? = null

    @SerializedName("customerEmail")
    var customerEmail: String? = null

    @SerializedName("originalIssueDateTime")
    var originalIssueDateTime: String? = null

    @SerializedName("notes")
    var notes: String? = null

    @SerializedName("offlineIdempotencyKey")
    var offlineIdempotencyKey: String? = null

    @SerializedName("routingIdempotencyKey")
    var routingIdempotencyKey: String? = null

    @SerializedName("createdFromInvoiceId")
    var createdFromInvoiceId: Int? = null

    @SerializedName("replacedInvoiceId")
    var replacedInvoiceId: Int? = null

    @SerializedName("iicRef")
    var iicRef: String? = null

    // ── Target ───────────────────────────────────────────────────────────────
    @SerializedName("targetKind")
    var targetKind: String? = null

    /**
     * tableId and tableName are separate nullable fields, and nothing in this class ties one to
     * the other or to targetKind.
     */
    @SerializedName("tableId")
    var tableId: Int? = null

    @SerializedName("tableName")
    var tableName: String? = null

    // ── Pre-signed IIC chain ─────────────────────────────────────────────────
    @SerializedName("preSignedOrdinal")
    var preSignedOrdinal: Int? = null

    @SerializedName("preSignedInvoiceNumber")
    var preSignedInvoiceNumber: String? = null

    @SerializedName("preSignedIkof")
    var preSignedIkof: String? = null

    @SerializedName("preSignedIic")
    var preSignedIic: String? = null

    @SerializedName("signedXml")
    var signedXml: String? = null

    /**
     * A nullable Boolean has three states: true, false, or unset, and an unset value is omitted
     * from the JSON.
     */
    @SerializedName("settleIssuingWaiter")
    var settleIssuingWaiter: Boolean? = null

    /**
     * Null and an empty list serialise differently: null drops the key, while an empty list is
     * sent as [].
     */
    @SerializedName("selectedOrderIkofs")
    var selectedOrderIkofs: List<String>? = null

    @SerializedName("sectionName")
    var sectionName: String? = null

    // ── Line items ───────────────────────────────────────────────────────────
    @SerializedName("lineItems")
    var lineItems: List<LineItem>? = null

    // ── Payment items ────────────────────────────────────────────────────────
    @SerializedName("paymentItems")
    var paymentItems: List<PaymentItem>? = null

    /**
     * Data class equality, hashing and copy cover only the constructor properties. BigDecimal
     * equality also compares scale, so items with quantity 1.0 and 1.00 are not equal.
     */
    data class LineItem(
        @SerializedName("productId")        var productId: Int? = null,
        @SerializedName("name")             var name: String? = null,
        @SerializedName("code")             var code: String? = null,
        @SerializedName("barcode")          var barcode: String? = null,
        @SerializedName("quantity")         var quantity: BigDecimal = BigDecimal.ZERO,
        @SerializedName("unitPriceWithVat") var unitPriceWithVat: BigDecimal? = null,
        @SerializedName("vatGroupId")       var vatGroupId: Int = 0,
        @SerializedName("measureUnitId")    var measureUnitId: Int = 0,
        @SerializedName("discountPercent")  var discountPercent: BigDecimal? = null,
        @SerializedName("note")             var note: String? = null,
        @SerializedName("segmentIndex")     var segmentIndex: Int = 0
    ) : Serializable {
        // Local-only, not serialised
        @Transient var vatRatePercent: BigDecimal? = null
        /**
         * Because these two fields are declared in the class body, they are left out of equals,
         * hashCode, toString and copy. A copied item therefore starts with both set to null.
         */
        @Transient var vatExemptionCode: String? = null
    }

    /**
     * A PaymentItem cannot be changed once built. type and amount have no defaults, so Kotlin
     * callers must supply both, while the other properties default to null.
     */
    data class PaymentItem(
        @SerializedName("type")               val type: String,
        @SerializedName("amount")             val amount: BigDecimal,
        @SerializedName("advanceInvoiceIic")  val advanceInvoiceIic: String? = null,
        @SerializedName("companyCardNumber")  val companyCardNumber: String? = null,
        @SerializedName("vouchers")           val vouchers: List<String>? = null
    ) : Serializable
}
