/*
 * Lists five document kinds, each serialized under an explicit JSON name, so renaming a constant
 * leaves the wire format unchanged.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName

enum class InvoiceDocumentType {
    @SerializedName("INVOICE") INVOICE,
    @SerializedName("ADVANCE") ADVANCE,
    @SerializedName("PROFORMA") PROFORMA,
    @SerializedName("CORRECTIVE") CORRECTIVE,
    @SerializedName("CREDIT_NOTE") CREDIT_NOTE,
}
