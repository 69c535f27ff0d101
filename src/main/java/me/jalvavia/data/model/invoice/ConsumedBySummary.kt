/*
 * Serializable Gson model pairing a required integer id with an optional invoice number.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ConsumedBySummary(
    @SerializedName("id") val id: Int,
    @SerializedName("invoiceNumber") val invoiceNumber: String? = null,
) : Serializable
