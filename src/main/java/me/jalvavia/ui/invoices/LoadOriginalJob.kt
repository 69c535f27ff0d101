/*
 * Resolves an original invoice by ikof through OriginalInvoiceResolver, clears the loadingOriginal
 * flag that LoadOriginalClick set, then either pushes the found invoice onto the shared nav stack
 * or shows a long toast that matches the kind of miss.
 */
package me.jalvavia.ui.invoices

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import me.jalvavia.R
import me.jalvavia.data.sync.OriginalInvoiceResolver

/** Razlučivanje originalnog računa: pronađeni se otvara na stogu, inače se prikazuje toast. */
internal class LoadOriginalJob(
    private val ikof: String,
    private val isOffline: Boolean,
    private val context: Context,
    private val loadingOriginal: MutableState<Boolean>,
    private val navStack: SnapshotStateList<InvoiceNavEntry>,
) { suspend fun run() {
    val rezultat = OriginalInvoiceResolver.resolve(ikof, isOffline)
    // The flag is cleared right after resolve returns and before branching, so each of the four
    // results re-enables LoadOriginalClick.
    loadingOriginal.value = false
    // The fromRoom flag from Found is carried into the new nav entry.
    when (rezultat) {

        is OriginalInvoiceResolver.Result.Found ->
            openOnStack(navStack, InvoiceNavEntry(rezultat.invoice, fromRoom = rezultat.fromRoom))

        is OriginalInvoiceResolver.Result.NotFound ->
            Toast.makeText(context, context.getString(R.string.invoice_detail_original_not_found), Toast.LENGTH_LONG).show()

        is OriginalInvoiceResolver.Result.OfflineNoCopy ->
            Toast.makeText(context, context.getString(R.string.invoice_detail_original_offline), Toast.LENGTH_LONG).show()

        is OriginalInvoiceResolver.Result.Failed ->
            Toast.makeText(context, context.getString(R.string.invoice_detail_original_failed), Toast.LENGTH_LONG).show()
    }
} }
