/*
 * Gson-mapped answer on whether a deposit is registered, carrying the deposit itself plus optional
 * certificate and shutoff hints that default to null.
 */
package me.jalvavia.data.model.cashdeposit

import com.google.gson.annotations.SerializedName

data class CheckDepositResponse(
    @SerializedName("registered") val registered: Boolean,
    @SerializedName("deposit")    val deposit: Deposit?,
    @SerializedName("certificate") val certificate: CertificateHint? = null,
    @SerializedName("shutoff")    val shutoff: ShutoffHint? = null

) {
    /**
     * Returns the registered flag unchanged.
     */
    fun isRegistered(): Boolean = registered

    data class CertificateHint(
        @SerializedName("validUntil") val validUntil: String?,
        @SerializedName("daysLeft")   val daysLeft: Int?,
        @SerializedName("status")     val status: String?
    )
    /**
     * Holds the deposit's amount and operation type; the outer deposit field itself may be null.
     */
    data class Deposit(
        @SerializedName("amount")    val amount: Double,
        @SerializedName("operation") val operation: String?    // тип из перечня операций
    )
}
