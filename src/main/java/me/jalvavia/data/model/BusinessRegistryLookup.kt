package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName

/**
 * A company found in the business registry (CRPS) by its PIB; used to prefill a contact.
 * Only name is always present.
 */
data class BusinessRegistryLookup(
    @SerializedName("identificationNumber") val identificationNumber: String,
    @SerializedName("name") val name: String,
    @SerializedName("street") val street: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("legalName") val legalName: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("statusLabel") val statusLabel: String? = null,
    @SerializedName("isDeregistered") val isDeregistered: Boolean = false
)

/** The registry holds companies, whose PIB is eight digits; a 13-digit PIB is a person's and is not looked up. */
fun String.isLookupablePib(): Boolean = length == 8 && all { it in '0'..'9' }
