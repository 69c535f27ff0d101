/*
 * Gson request body that carries the target table's id with a key for that transfer.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName

data class TransferTableRequest(
    @SerializedName("targetTableId") val targetTableId: Int,
    // Per-transfer idempotency key.
    @SerializedName("routingIdempotencyKey") val routingIdempotencyKey: String
)
