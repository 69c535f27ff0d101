/*
 * Gson body for one invoice push, holding its ikof, signed XML and untyped maps of invoice and
 * line-item fields.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

data class PushInvoicePayload(
    @SerializedName("ikof") val ikof: String,
    @SerializedName("signedXml") val signedXml: String,
    @SerializedName("invoiceData") val invoiceData: Map<String, Any>,
    @SerializedName("lineItems") val lineItems: List<Map<String, Any>>
)
