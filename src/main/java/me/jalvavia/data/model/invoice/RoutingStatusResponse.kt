package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Routing status of an invoice, identified by its [correlationId].
 */
data class RoutingStatusResponse(
    @SerializedName("correlationId") val correlationId: String,
    @SerializedName("status") val status: String,
    @SerializedName("pending") val pending: Boolean? = null,
    @SerializedName("invoiceNumber") val invoiceNumber: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("printedAt") val printedAt: String? = null,
    @SerializedName("printSucceeded") val printSucceeded: Boolean? = null,
    @SerializedName("invoiceForLocalPrint") val invoiceForLocalPrint: FullInvoice? = null,
    @SerializedName("ikof") val ikof: String? = null
) : Serializable
