/*
 * Request body for a cash deposit, mapped to JSON by Gson through each SerializedName key; every
 * parameter has a default, so an empty instance can be built.
 */
package me.jalvavia.data.model.cashdeposit

import com.google.gson.annotations.SerializedName

data class CashDepositRequest(
    @SerializedName("operation")
    var operation: String? = null,

    @SerializedName("amount")
    var amount: Double = 0.0,

    @SerializedName("posTerminalId")
    var posTerminalId: Int = 0,

    @SerializedName("changeDateTime")
    var changeDateTime: String? = null,      // фактическое время операции (необяз.)

    @SerializedName("clientRequestId")
    var clientRequestId: String? = null      // необяз.
) {
    /**
     * Takes only the three required values; changeDateTime and clientRequestId stay null.
     */
    constructor(operation: String, amount: Double, posTerminalId: Int) : this(
        operation = operation,
        amount = amount,
        posTerminalId = posTerminalId,
        changeDateTime = null,
        clientRequestId = null
    )
}
