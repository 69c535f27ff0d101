package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Montenegro-specific invoice information
 *
 * Contains the fiscal codes IKOF, IIC and FIC.
 */
data class MontenegroInvoiceInfo(
    @SerializedName("ikof")
    val ikof: String? = null,

    @SerializedName("iic")
    val iic: String? = null,

    @SerializedName("fic")
    val fic: String? = null,

    @SerializedName("invoiceNumber")
    val invoiceNumber: String? = null,

    @SerializedName("issueDatetime")
    val issueDatetime: String? = null,

    @SerializedName("totPrice")
    val totPrice: Double? = null,

    @SerializedName("qrCodeUrl")
    val qrCodeUrl: String? = null
) : Serializable
