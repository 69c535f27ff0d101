/*
 * Carries a summary invoice reference mapped from JSON by Gson; every field is nullable and
 * defaults to null, so an empty object is valid.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

data class SummaryReference(
    @SerializedName("ikof") val ikof: String? = null,
    @SerializedName("issueDateTime") val issueDateTime: String? = null,
    @SerializedName("amount") val amount: BigDecimal? = null,
    @SerializedName("orderInvoiceNumber") val orderInvoiceNumber: String? = null
) : Serializable
