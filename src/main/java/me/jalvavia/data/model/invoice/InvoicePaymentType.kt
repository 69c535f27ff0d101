/*
 * Maps the CASH and NONCASH JSON strings to constants through @SerializedName, and getDisplayName
 * gives each one a fixed label through an exhaustive when.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName

enum class InvoicePaymentType {
    @SerializedName("CASH")
    CASH,

    @SerializedName("NONCASH")
    NONCASH;

    fun getDisplayName(): String {
        return when (this) {
            CASH -> "Gotovinski"
            NONCASH -> "Bezgotovinski"
        }
    }
}
