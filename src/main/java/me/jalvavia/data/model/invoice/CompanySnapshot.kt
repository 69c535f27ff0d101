/*
 * Maps a company's JSON record through Gson into a Serializable value, with getters that derive
 * printable text from the raw fields. The getters read only the stored fields, so no call order is
 * required.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * For pibDisplay, pibFull "" with pib "123" gives "123". Empty strings are skipped at the first
 * two levels, but taxNumber is returned as is, even if empty or null. For formattedAddress, an
 * empty street with city "X" gives "X", and a missing address gives null rather than "".
 */
data class CompanySnapshot(
    @SerializedName("name") val name: String?,
    @SerializedName("businessName") val businessName: String?,
    @SerializedName("pib") val pib: String?,
    @SerializedName("pibFull") val pibFull: String?,
    @SerializedName("taxNumber") val taxNumber: String?,
    @SerializedName("pdv") val pdv: String?,
    @SerializedName("address") val address: AddressSnapshot?,
    @SerializedName("email") val email: String?,
    @SerializedName("website") val website: String?,
    @SerializedName("invoiceLogoAssetId") val invoiceLogoAssetId: Int?,
    @SerializedName("boldBusinessUnitName") val boldBusinessUnitName: Boolean?,
    @SerializedName("showSignatureLines") val showSignatureLines: Boolean?,
    @SerializedName("compactInvoiceHeader") val compactInvoiceHeader: String?,
    @SerializedName("compactInvoiceNote") val compactInvoiceNote: String?,
    @SerializedName("taxEnabled") val taxEnabled: Boolean? = true,
) : Serializable {
    /** Full PIB if present, otherwise short PIB, otherwise tax number. */
    val pibDisplay: String?
        get() = pibFull?.takeIf { it.isNotEmpty() } ?: pib?.takeIf { it.isNotEmpty() } ?: taxNumber

    /** Street + number and city on one line. */
    val formattedAddress: String?
        get() = listOfNotNull(
            address?.streetAndNumber?.takeIf { it.isNotEmpty() },
            address?.city?.takeIf { it.isNotEmpty() },
        ).takeIf { it.isNotEmpty() }?.joinToString(", ")
}
