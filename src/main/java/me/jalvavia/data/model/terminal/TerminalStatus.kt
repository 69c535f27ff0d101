/*
 * Terminal lifecycle states, read from and written to JSON as lowercase names.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

enum class TerminalStatus {
    @SerializedName("pending") PENDING,
    @SerializedName("active") ACTIVE,
    @SerializedName("revoked") REVOKED
}
