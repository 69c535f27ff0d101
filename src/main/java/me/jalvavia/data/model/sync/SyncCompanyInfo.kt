/*
 * Gson-mapped company profile from sync data, covering identity, tax settings, contact details and
 * invoice layout options, all nullable.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only vatNumber has a default, so direct construction must pass every other argument, even if
 * null. The address nests a SyncAddress object, and invoiceLogoAssetId is an Int id rather than
 * the logo itself.
 */
data class SyncCompanyInfo(
    @SerializedName("name") val name: String?,
    @SerializedName("taxNumber") val taxNumber: String?,
    @SerializedName("vatNumber") val vatNumber: String? = null,
    @SerializedName("taxEnabled") val taxEnabled: Boolean?,
    @SerializedName("invoiceLogoAssetId") val invoiceLogoAssetId: Int?,
    @SerializedName("address") val address: SyncAddress?,
    @SerializedName("email") val email: String?,
    @SerializedName("compactInvoiceHeader") val compactInvoiceHeader: String?,
    @SerializedName("compactInvoiceNote") val compactInvoiceNote: String?,
    @SerializedName("boldBusinessUnitName") val boldBusinessUnitName: Boolean?,
    @SerializedName("showSignatureLines") val showSignatureLines: Boolean?
) : Serializable
