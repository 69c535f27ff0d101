package me.jalvavia.ui.settings

import kotlinx.coroutines.CoroutineScope

import me.jalvavia.JalvaViaApplication

// Ponovo inicijalizuje štampač.
internal val printPageReinit: suspend CoroutineScope.() -> Unit = {
    JalvaViaApplication.instance.hardwareManager.reinitializePrinter()
}
