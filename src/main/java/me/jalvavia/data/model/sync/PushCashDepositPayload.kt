/*
 * Describes one cash-deposit operation, written by Gson under the given JSON keys; operation and
 * changeDateTime are plain strings, and nothing here checks their format.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

data class PushCashDepositPayload(
    @SerializedName("requestUuid")
    val requestUuid: String,

    @SerializedName("operation")
    val operation: String,

    @SerializedName("amount")
    val amount: Double,

    @SerializedName("posTerminalId")
    val posTerminalId: Int,

    @SerializedName("operatorUserId")
    val operatorUserId: Int,

    @SerializedName("changeDateTime")
    val changeDateTime: String
)
