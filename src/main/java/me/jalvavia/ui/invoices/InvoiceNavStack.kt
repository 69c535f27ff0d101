package me.jalvavia.ui.invoices

import androidx.compose.ui.unit.Dp
import me.jalvavia.ui.common.AtlasListMaxWidth
import me.jalvavia.ui.common.SHORT_DIALOG_WINDOW

/** Largeur max du dialog de reçu : celle des listes. */
val ReceiptDialogMaxWidth: Dp = AtlasListMaxWidth

/** Pousse [entry] sur [this]. Si une même-réception est déjà dans la pile, la
 *  pile est rétrécie jusqu'à elle et elle est remplacée par [entry], sauf si
 *  [entry] vient de Room et que l'entrée existante n'en vient pas.
 *  @return le nombre d'entrées retirées au-dessus de la même-réception, ou
 *  null si entry a été ajouté au sommet. */
fun MutableList<InvoiceNavEntry>.openReceipt(entry: InvoiceNavEntry): Int? {
    // Only the lowest matching entry in the stack is considered.
    val sameIndex = indexOfFirst { it.isSameReceipt(entry) }
    if (sameIndex < 0) {
        add(entry)
        return null
    }
    // Rétrécir jusqu'à la réception réutilisée.
    val reusedDepth = size - 1 - sameIndex
    while (size > sameIndex + 1) removeAt(size - 1)
    // A Room entry never replaces a non-Room one; the existing entry stays and only the entries
    // above it are dropped.
    if (!entry.fromRoom || this[sameIndex].fromRoom) {
        // Remplacement sur place, au même index.
        this[sameIndex] = entry
    }
    return reusedDepth
}

/** Retire le sommet de la pile s'il y en a un.
 *  @return true quand la pile est vide. */
fun MutableList<InvoiceNavEntry>.popReceipt(): Boolean {
    if (isNotEmpty()) removeAt(lastIndex)
    // Popping an already empty stack changes nothing and still returns true.
    return isEmpty()
}

/** Tablette → DIALOG, sinon → PAGE. */
fun receiptPresentation(
    tablet: Boolean
): ReceiptPresentation =
    if (tablet) ReceiptPresentation.DIALOG else ReceiptPresentation.PAGE

/** Résumé compact : seulement en DIALOG, quand la fenêtre est plus basse que
 *  [SHORT_DIALOG_WINDOW]. */
fun receiptSummaryCompact(
    presentation: ReceiptPresentation, windowHeight: Dp
): Boolean =
    presentation == ReceiptPresentation.DIALOG && windowHeight < SHORT_DIALOG_WINDOW

/** Fermer le reçu termine l'écran : en DIALOG, ouvert directement sur un reçu,
 *  et pile vide. */
fun receiptCloseFinishes(
    presentation: ReceiptPresentation,
    openedOnReceipt: Boolean,
    stackEmpty: Boolean
): Boolean = presentation == ReceiptPresentation.DIALOG
    && openedOnReceipt && stackEmpty
