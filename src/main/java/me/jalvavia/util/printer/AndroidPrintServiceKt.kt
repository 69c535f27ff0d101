package me.jalvavia.util.printer

import android.content.Context
import java.io.File

/**
 * Extension function to print via Android's Print Service
 */
fun Context.printPdf(
    pdfFile: File,
    jobName: String
): Boolean {
    // Needs a receiver context that leads to an Activity; otherwise this returns false.
    return AndroidPrintService.getInstance(this).printPdf(pdfFile, jobName)
}

/**
 * Extension function to print receipt via Android's Print Service
 */
fun Context.printReceipt(
    pdfFile: File,
    jobName: String,
    paperWidthMm: Int = 58
): Boolean {
    // Width defaults to 58 mm.
    return AndroidPrintService.getInstance(this).printReceipt(pdfFile, jobName, paperWidthMm)
}
