package me.jalvavia.ui.settings

import me.jalvavia.util.printer.PrinterResult

/**
 * Jedan korak probnog štampanja: [name] je interni naziv, [label] oznaka za
 * korisnika, a [test] izvodi probu.
 */
internal class PrinterTestStep(
    val name: String,
    val label: String,
    val counts: Boolean,
    val test: suspend () -> PrinterResult,
)
