/*
 * A suspending callback that takes a coroutine scope and shows the storage monitor's
 * deferred-update prompt only when it was built with the defer flag set.
 */
package me.jalvavia.ui.main.compose

import kotlinx.coroutines.CoroutineScope
import me.jalvavia.util.storage.StorageMonitor

internal class DeferredUpdatePrompt(
    private val deferUpdateForStorage: Boolean,
    private val activity: MainComposeActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When the flag is false, invoking does nothing.
        if (deferUpdateForStorage) {
            StorageMonitor.promptForDeferredUpdate(activity)
        }
    }
}
