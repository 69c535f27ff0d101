/*
 * Gson-mapped reply that says whether a routed request was accepted, with its correlation id.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName

data class RoutingEnvelope(
    @SerializedName("accepted") val accepted: Boolean,
    @SerializedName("correlationId") val correlationId: String
)
