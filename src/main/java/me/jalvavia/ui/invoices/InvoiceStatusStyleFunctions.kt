package me.jalvavia.ui.invoices

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.ui.common.TonePill
import me.jalvavia.ui.common.WebTone

/**
 * Résout le libellé + ton du pill statut de la liste factures.
 *
 * Ordre de précédence :
 *  1. [stuck] → `ZAGLAVLJEN >24h` (rouge)
 *  2. REJECTED → `ODBIJEN` (rouge)
 *  3. PENDING_SYNC → `ČEKA SINH.` (orange)
 *  4. CONVERTED → `ISKORIŠĆEN` (indigo)
 *  5. isCorrected → `STORNIRANO` barré (slate)
 *  6. invType CORRECTIVE → `STORNO` (rose)
 *  7. invType CREDIT_NOTE → `KNJ. ODOBRENJE` (purple)
 *  8. invType ADVANCE → `AVANS` (teal)
 *  9. invType PROFORMA → `PREDRAČUN` (amber)
 *  10. FISCALIZED → `FISKALIZOVAN` (green)
 *  11. DRAFT → `NACRT` (slate)
 *  12. PENDING_FISCALIZATION → `ČEKA FISKALIZACIJU` (yellow)
 *  13. FAILED → `NEUSPJEŠNO` (rouge)
 *  14. CANCELLED → `PONIŠTEN` (rouge)
 *  15. Sinon → statut brut en majuscules (slate)
 */
fun invoiceStatusStyle(
    invoice: InvoiceListResponse,
    stuck: Boolean = false
): InvoiceStatusStyle {
    val status = invoice.status
    // Branch order is the precedence: stuck and the REJECTED, PENDING_SYNC and CONVERTED statuses
    // beat isCorrected, and invType beats status, so a FISCALIZED CORRECTIVE invoice shows STORNO.
    return when {
        // stuck comes from the caller and overrides every status and type.
        stuck -> InvoiceStatusStyle("ZAGLAVLJEN >24h", WebTone.RED)
        status == "REJECTED" -> InvoiceStatusStyle("ODBIJEN", WebTone.RED)
        status == "PENDING_SYNC" -> InvoiceStatusStyle("ČEKA SINH.", WebTone.ORANGE)
        status == "CONVERTED" -> InvoiceStatusStyle("ISKORIŠĆEN", WebTone.INDIGO)
        // Only this branch sets struck, so only this label is drawn crossed out.
        invoice.isCorrected() -> InvoiceStatusStyle("STORNIRANO", WebTone.SLATE, true)
        invoice.invType == "CORRECTIVE" ->
            InvoiceStatusStyle("STORNO", WebTone.ROSE)
        invoice.invType == "CREDIT_NOTE" ->
            InvoiceStatusStyle("KNJ. ODOBRENJE", WebTone.PURPLE)
        invoice.invType == "ADVANCE" ->
            InvoiceStatusStyle("AVANS", WebTone.TEAL)
        invoice.invType == "PROFORMA" ->
            InvoiceStatusStyle("PREDRAČUN", WebTone.AMBER)
        status == "FISCALIZED" -> InvoiceStatusStyle("FISKALIZOVAN", WebTone.GREEN)
        status == "DRAFT" -> InvoiceStatusStyle("NACRT", WebTone.SLATE)
        status == "PENDING_FISCALIZATION" ->
            InvoiceStatusStyle("ČEKA FISKALIZACIJU", WebTone.YELLOW)
        status == "FAILED" -> InvoiceStatusStyle("NEUSPJEŠNO", WebTone.RED)
        // Any status not listed above is shown uppercased in slate.
        status == "CANCELLED" -> InvoiceStatusStyle("PONIŠTEN", WebTone.RED)
        else -> InvoiceStatusStyle(status.uppercase(), WebTone.SLATE)
    }
}

/** Pill du statut facture. */
@Composable
fun InvoiceStatusPill(
    invoice: InvoiceListResponse,
    modifier: Modifier = Modifier,
    stuck: Boolean = false
) {
    val style = invoiceStatusStyle(invoice, stuck)
    TonePill(
        label = style.label,
        tone = style.tone,
        modifier = modifier,
        struck = style.struck
    )
}

/**
 * Couleur du montant : onSurfaceVariant pour une facture stornirana, rose pour
 * INV_TYPE=CORRECTIVE ou un montant négatif, onSurface sinon.
 */
@Composable
fun invoiceAmountColor(invoice: InvoiceListResponse): Color = when {
    // isCorrected is checked first, so a corrected invoice stays onSurfaceVariant even when it is
    // CORRECTIVE or negative.
    invoice.isCorrected() -> MaterialTheme.colorScheme.onSurfaceVariant
    // A negative total is rose whatever invType is; a zero total is not.
    invoice.invType == "CORRECTIVE" || invoice.totalPrice < 0.0 -> WebTone.ROSE.text
    else -> MaterialTheme.colorScheme.onSurface
}
