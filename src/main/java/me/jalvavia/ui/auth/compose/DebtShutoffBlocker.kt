package me.jalvavia.ui.auth.compose

import com.google.gson.annotations.SerializedName

/**
 * Blocker content shown when access is shut off due to debt. Every field is optional and
 * defaults to null.
 */
data class DebtShutoffBlocker(
    @SerializedName("title") val title: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("contact") val contact: Contact? = null,
    @SerializedName("amountLine") val amountLine: String? = null,
    @SerializedName("debtAmount") val debtAmount: String? = null,
) {
    /**
     * Both fields are optional, so an absent or partial contact leaves the missing ones null and
     * each must be checked separately.
     */
    data class Contact(
        @SerializedName("name") val name: String? = null,
        @SerializedName("phone") val phone: String? = null,
    )
}
