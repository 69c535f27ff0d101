package me.jalvavia.ui.contacts

import me.jalvavia.util.log.FileLogger

/** Logs that a new partner is saved once the connection is back. */
private suspend fun logOfflineSave(
    offline: Boolean,
    buyerTarget: BuyerSaveTarget?,
) {
    // Only logs when offline and there is no buyer target.
    if (offline && buyerTarget == null) {
        FileLogger.i("ContactFormScreen", "Offline: the note says the partner saves once the connection is back")
    }
}
