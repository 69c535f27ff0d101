/*
 * Gson model of a provisioning reply: a terminal status, with an optional message, API key and
 * company-link flag.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

data class ProvisionResponse(
    @SerializedName("status") val status: TerminalStatus,
    @SerializedName("message") val message: String? = null,
    @SerializedName("apiKey") val apiKey: String? = null,
    @SerializedName("companyLinked") val companyLinked: Boolean? = null
)
