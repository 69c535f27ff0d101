package me.jalvavia.util.printer

/**
 * Printer operation: feedPaper on the current implementation, or an error when none is available.
 */
internal suspend fun ThermalPrinterService.feedPaperUnlocked(dots: Int): PrinterResult {
    // Read printerImpl once so the null check and call share one instance.
    val tpi = printerImpl ?: return PrinterResult.Error("Štampač nije dostupan")
    return tpi.feedPaper(dots)
}
