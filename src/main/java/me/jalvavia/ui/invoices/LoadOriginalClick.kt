/*
 * Click handler that starts resolving an original invoice by ikof: it sets loadingOriginal and
 * launches LoadOriginalJob in the given scope, which clears the flag again.
 */
package me.jalvavia.ui.invoices

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LoadOriginalClick(
    private val scope: CoroutineScope,
    private val loadingOriginal: MutableState<Boolean>,
    private val isOffline: Boolean,
    private val context: Context,
    private val navStack: SnapshotStateList<InvoiceNavEntry>,
): (String) -> Unit { override fun invoke(ikof: String) {
    // A click while a load is pending is ignored.
    if (!loadingOriginal.value) {
        // Samo jedno učitavanje originala odjednom.
        loadingOriginal.value = true
        // The flag is set before launching, so a second click that arrives before the coroutine
        // runs is also blocked.
        scope.launch {
            LoadOriginalJob(ikof, isOffline, context, loadingOriginal, navStack).run()
        }
    }
} }
