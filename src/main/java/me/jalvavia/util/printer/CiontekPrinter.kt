package me.jalvavia.util.printer

import android.graphics.Bitmap
import android.os.RemoteException
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pos.paylib.posPayKernel

/**
 * Ciontek built-in printer, reached through the PayLib kernel's printer service ([posPayKernel.mPrintOpt])
 * once the SDK has connected. Each call answers 0 for OK, otherwise an error code.
 */
class CiontekPrinter(private val printOpt: posPayKernel.PrinterOpt) : ThermalPrinterInterface {

    companion object {
        private const val TAG = "CiontekPrinter"
        private const val OK = 0
    }

    override val printerName: String = "Ciontek Printer"

    override suspend fun initialize(): PrinterResult = call("printerInit") { printOpt.printerInit() }

    override suspend fun checkStatus(): PrinterResult = call("getPrinterStatus") { printOpt.getPrinterStatus() }

    override suspend fun printText(text: String, fontSize: Int, bold: Boolean): PrinterResult =
        call("printText") { printOpt.printText(text, fontSize, bold) }

    override suspend fun printBitmap(bitmap: Bitmap): PrinterResult = call("printBitmap") { printOpt.printBitmap(bitmap) }

    override suspend fun feedPaper(dots: Int): PrinterResult = call("feedPaper") { printOpt.feedPaper(dots) }

    override suspend fun setGrayLevel(level: Int): PrinterResult = call("setGrayLevel") { printOpt.setGrayLevel(level) }

    override fun supportsGrayLevel(): Boolean = true

    private suspend fun call(operation: String, block: () -> Int): PrinterResult = withContext(Dispatchers.IO) {
        try {
            val code = block()
            if (code == OK) {
                PrinterResult.Success
            } else {
                Log.w(TAG, "$operation failed with code $code")
                PrinterResult.Error("Greška štampača: $code")
            }
        } catch (e: RemoteException) {
            Log.e(TAG, "$operation failed", e)
            PrinterResult.Error("Štampač ne odgovara", PrinterErrorKind.NOT_RESPONDING)
        }
    }
}
