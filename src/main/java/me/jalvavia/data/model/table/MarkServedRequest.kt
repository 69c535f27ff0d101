/*
 * Gson request body that sets the served flag on the listed line ids under one ikof, with a
 * routing idempotency key.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName

data class MarkServedRequest(
    @SerializedName("ikof") val ikof: String,
    @SerializedName("lineIds") val lineIds: List<String>,
    @SerializedName("served") val served: Boolean,
    @SerializedName("routingIdempotencyKey") val routingIdempotencyKey: String
)
