package me.jalvavia.ui.sales.compose

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.jalvavia.util.log.FileLogger

/**
 * Bilježi odluke rasporeda na tabletu u dnevnik, svaki ključ samo jednom.
 * Bez [scope] ne bilježi ništa.
 */
class TabletLayoutDecisions(private val scope: CoroutineScope?) {
    private val logged = HashSet<String>()

    fun report(key: String, applies: Boolean, message: () -> String) {
        val s = scope ?: return
        // A key is marked only when it applies; earlier non-applying reports don't block it.
        if (!applies || !logged.add(key)) return
        // message() runs only when logging.
        val text = "[tablet-layout] " + message()
        s.launch { FileLogger.i(TAG, text) }
    }

    private companion object {
        const val TAG = "InvoiceScreenTablet"
    }
}
