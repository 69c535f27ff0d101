package me.jalvavia.data.model.company

import com.google.gson.annotations.SerializedName

/**
 * Invoice fields default to null; default Gson settings leave null fields out of the JSON.
 */
data class UpdateCompanyRequest(
    @SerializedName("name") val name: String?,
    @SerializedName("address") val address: AddressRequest?,
    // Header opcional para la factura compacta.
    @SerializedName("compactInvoiceHeader") val compactInvoiceHeader: String? = null,
    // Nota opcional para la factura compacta.
    @SerializedName("compactInvoiceNote") val compactInvoiceNote: String? = null
)
