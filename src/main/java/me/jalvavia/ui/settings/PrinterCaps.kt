package me.jalvavia.ui.settings

/** Šta štampač podržava i u kom je stanju. */
data class PrinterCaps(
    val escPos: Boolean,
    val grayLevel: Boolean,
    val state: PrinterState,
)
