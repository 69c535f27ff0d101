/*
 * Gson request body that carries the target user's id with a key for that transfer.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName

data class TransferUserRequest(
    @SerializedName("targetUserId") val targetUserId: Int,
    // Per-transfer idempotency key.
    @SerializedName("routingIdempotencyKey") val routingIdempotencyKey: String
)
