/*
 * Serializable Gson model for an invoice's contact, declaring name non-null, unlike
 * ContactSummary. Both emails default to null when built from Kotlin code.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InvoiceContactSummary(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("identificationNumber") val identificationNumber: String?,
    @SerializedName("email") val email: String? = null,
    @SerializedName("secondaryEmail") val secondaryEmail: String? = null,
) : Serializable
