/*
 * Gson request body for releasing a chair; it carries only a routing idempotency key.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName

data class ReleaseChairRequest(
    @SerializedName("routingIdempotencyKey") val routingIdempotencyKey: String
)
