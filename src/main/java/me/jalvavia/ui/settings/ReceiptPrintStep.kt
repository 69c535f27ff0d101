package me.jalvavia.ui.settings

import android.content.Context
import me.jalvavia.util.printer.PrinterResult

/** Print step running the receipt test. */
internal fun receiptPrintStep(context: Context): suspend () -> PrinterResult = { runReceiptPrintTest(context) }
