/*
 * Holds an operator's name and code read from JSON, and derives a display label that joins them
 * only when both are non-empty.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Operator Snapshot DTO
 */
data class OperatorSnapshot(
    @SerializedName("name")
    val name: String?,

    @SerializedName("code")
    val code: String?
) : Serializable {

    /**
     * Format as "Name (Code)" for display
     */
    val formattedName: String?
        get() = if (!code.isNullOrEmpty() && !name.isNullOrEmpty()) {
            "$name ($code)"
        } else {
            // If either part is null or empty, the label is just the name, so a null name gives
            // null even when a code is present.
            name
        }
}
