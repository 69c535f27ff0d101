package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

/**
 * Montenegro invoice data
 *
 * Contains IKOF/IIC, FIC, and issuance datetime.
 */
data class MontenegroInvoiceData(
    @SerializedName("ikof")
    val ikof: String?,

    @SerializedName("iic")
    val iic: String?,

    @SerializedName("fic")
    val fic: String?,

    @SerializedName("invoiceNumber")
    val invoiceNumber: String?,

    @SerializedName("issueDatetime")
    val issueDatetime: String?,

    @SerializedName("totPrice")
    val totPrice: BigDecimal?,

    @SerializedName("qrCodeUrl")
    val qrCodeUrl: String?
) : Serializable
