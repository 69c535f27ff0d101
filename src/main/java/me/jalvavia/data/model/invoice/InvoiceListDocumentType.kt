/*
 * Maps each invoice document kind to the matching JSON string through @SerializedName and gives it
 * a fixed display label.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName

enum class InvoiceListDocumentType {
    @SerializedName("INVOICE")
    INVOICE,

    @SerializedName("ADVANCE")
    ADVANCE,

    @SerializedName("PROFORMA")
    PROFORMA,

    @SerializedName("CORRECTIVE")
    CORRECTIVE,

    @SerializedName("CREDIT_NOTE")
    CREDIT_NOTE;

    /**
     * The when is exhaustive, so a new constant must get a label before it compiles.
     */
    fun getDisplayName(): String {
        return when (this) {
            INVOICE -> "Račun"
            ADVANCE -> "Avans"
            PROFORMA -> "Predračun"
            CORRECTIVE -> "Korektivni"
            CREDIT_NOTE -> "Kreditna nota"
        }
    }
}
