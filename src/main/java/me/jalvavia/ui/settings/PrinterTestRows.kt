/*
 * Shows the print-test rows in a fixed order (text, receipt, bitmap, PDF) with a divider between
 * each pair. A click does not print by itself: it passes the row's label and a suspend print step
 * to the caller's run callback, which decides how to execute it. Every row uses the same enabled
 * rule, driven by the caller's available and running flags.
 */
package me.jalvavia.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.util.printer.PrinterResult

/** Four print-test rows: text → receipt → bitmap → PDF. */
@Composable
internal fun ColumnScope.PrinterTestRows(
    available: Boolean,
    running: Boolean,
    context: Context,
    // Starts a single test with its label and print step.
    run: (String, suspend () -> PrinterResult) -> Unit,
) {
    // With available true and running true, enabled is false, so none of these rows can start a
    // second test while one is in progress.
    TestRow(
        icon = AppIcons.text,
        title = "Test teksta",
        subtitle = "Štampa jednostavan tekst",
        enabled = available && !running,
        onClick = {
            run("Test teksta") { runTextPrintTest(context) }
        },
    )
    GroupDivider()
    TestRow(
        icon = AppIcons.receipt,
        title = "Test računa",
        subtitle = "Štampa primjer računa",
        enabled = available && !running,
        onClick = {
            run("Test računa") { runReceiptPrintTest(context) }
        },
    )
    GroupDivider()
    TestRow(
        icon = AppIcons.image,
        title = "Test slike",
        subtitle = "Štampa testnu sliku",
        enabled = available && !running,
        onClick = {
            run("Test slike") { runBitmapPrintTest(context) }
        },
    )
    GroupDivider()
    // Each row passes its own title as the label to run.
    TestRow(
        icon = AppIcons.document,
        title = "Test PDF-a",
        subtitle = "Kreira i štampa PDF dokument",
        enabled = available && !running,
        onClick = {
            run("Test PDF-a") { runPdfPrintTest(context) }
        },
    )
}
