package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName

/**
 * Response from email sending
 */
data class SendInvoiceEmailResponse(
    @SerializedName("emailMessageId")
    val emailMessageId: Int,

    @SerializedName("status")
    val status: String
)
