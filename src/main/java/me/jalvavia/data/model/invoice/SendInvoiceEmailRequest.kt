package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName

/**
 * Request to send invoice via email
 */
data class SendInvoiceEmailRequest(
    @SerializedName("recipients")
    val recipients: List<String>,

    @SerializedName("subject")
    val subject: String,

    @SerializedName("body")
    val body: String,

    @SerializedName("format")
    val format: String? = null,

    @SerializedName("terminalSettings")
    val terminalSettings: Map<String, Any>? = null
)
