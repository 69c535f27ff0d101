package me.jalvavia.util.printer

import android.graphics.Bitmap

/**
 * Every print operation reports its outcome as a PrinterResult. cutPaper defaults to Success, so a
 * backend without a cutter reports a cut that never happened. printRaw and setGrayLevel have
 * capability flags that default to false. A backend that overrides printRaw should also return
 * true from supportsEscPos, or callers checking the flag will never use it.
 */
interface ThermalPrinterInterface {

    /**
     * Check if printer is available and ready
     * @return PrinterResult indicating status
     */
    suspend fun checkStatus(): PrinterResult

    /**
     * Initialize the printer
     * @return PrinterResult indicating success or error
     */
    suspend fun initialize(): PrinterResult

    /**
     * Print text to thermal printer
     * @param text The text to print
     * @param fontSize Font size
     * @param bold Whether text should be bold
     * @return PrinterResult indicating success or error
     */
    suspend fun printText(text: String, fontSize: Int, bold: Boolean): PrinterResult

    /**
     * Print a bitmap image
     * @param bitmap The bitmap to print
     * @return PrinterResult indicating success or error
     */
    suspend fun printBitmap(bitmap: Bitmap): PrinterResult

    /**
     * Feed paper (move paper forward)
     * @param dots Number of dots to feed
     * @return PrinterResult indicating success or error
     */
    suspend fun feedPaper(dots: Int): PrinterResult

    /**
     * Cut paper (if printer supports autocutter)
     * @return PrinterResult indicating success or error
     */
    suspend fun cutPaper(): PrinterResult = PrinterResult.Success

    /**
     * Whether this printer backend renders raw ESC/POS command streams via
     * [printRaw]. Backends that don't leave this false; [printRaw] then returns
     * a not-supported error.
     */
    fun supportsEscPos(): Boolean = false

    /**
     * Render a complete ESC/POS command byte stream. Default = unsupported:
     * returns an error naming this printer.
     */
    suspend fun printRaw(data: ByteArray): PrinterResult =
        PrinterResult.Error("ESC/POS raw printing not supported by $printerName")

    /**
     * Printer name/model
     */
    val printerName: String

    /**
     * Set print gray/density level
     */
    suspend fun setGrayLevel(level: Int): PrinterResult

    /**
     * Whether this backend supports [setGrayLevel]
     */
    fun supportsGrayLevel(): Boolean = false
}
