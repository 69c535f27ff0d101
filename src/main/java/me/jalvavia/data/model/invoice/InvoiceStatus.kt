/*
 * Lifecycle states of an invoice as named in JSON, each mapped to a Serbian display label and an
 * ARGB colour for Compose.
 */
package me.jalvavia.data.model.invoice

import androidx.compose.ui.graphics.Color
import com.google.gson.annotations.SerializedName

enum class InvoiceStatus {
    @SerializedName("DRAFT") DRAFT,
    @SerializedName("PENDING_FISCALIZATION") PENDING_FISCALIZATION,
    @SerializedName("FISCALIZED") FISCALIZED,
    @SerializedName("CANCELLED") CANCELLED,
    @SerializedName("FAILED") FAILED,
    @SerializedName("CONVERTED") CONVERTED;

    /**
     * The when has no else branch, so a new constant will not compile until it gets a label here
     * and a colour below.
     */
    val displayName: String
        get() = when (this) {
            DRAFT -> "Predračun"
            PENDING_FISCALIZATION -> "U obradi"
            FISCALIZED -> "Fiskalizovan"
            CANCELLED -> "Poništen"
            FAILED -> "Neuspešno"
            CONVERTED -> "Konvertovan"
        }

    val color: Color
        get() = when (this) {
            DRAFT -> Color(0xFF6B7280)
            PENDING_FISCALIZATION -> Color(0xFFF59E0B)
            FISCALIZED -> Color(0xFF10B981)
            CANCELLED -> Color(0xFFEF4444)
            // FAILED reuses CANCELLED's red, so only the label tells these two apart.
            FAILED -> Color(0xFFEF4444)
            CONVERTED -> Color(0xFF8B5CF6)
        }
}
