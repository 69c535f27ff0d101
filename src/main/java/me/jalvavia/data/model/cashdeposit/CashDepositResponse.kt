/*
 * Gson-mapped reply to a cash deposit request; cashAmount is a non-null Double, while every other
 * field is nullable.
 */
package me.jalvavia.data.model.cashdeposit

import com.google.gson.annotations.SerializedName

data class CashDepositResponse(
    @SerializedName("requestId") val requestId: String?,
    @SerializedName("tcrCode") val tcrCode: String?,
    @SerializedName("operation") val operation: String?,
    @SerializedName("changeDateTime") val changeDateTime: String?,
    @SerializedName("cashAmount") val cashAmount: Double,
    @SerializedName("status") val status: String?
)
