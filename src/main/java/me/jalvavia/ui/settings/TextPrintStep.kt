package me.jalvavia.ui.settings

import android.content.Context
import me.jalvavia.util.printer.PrinterResult

/** Print step running the text test. */
internal fun textPrintStep(context: Context): suspend () -> PrinterResult = { runTextPrintTest(context) }
