/*
 * Starts the text print test when invoked. It passes the scope, the mock flag and the shared
 * running, failure, status and progress states to printerTestSheetRun, together with the label
 * "Test teksta" and a block that calls runTextPrintTest.
 */
package me.jalvavia.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import me.jalvavia.util.printer.PrintNoticeCopy
import me.jalvavia.util.printer.PrinterCondition

/**
 * Implementing () -> Unit lets an instance be passed directly wherever a click handler is
 * expected.
 */
class PrinterTestTextAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val mock: Boolean,
    private val running: MutableState<Boolean>,
    private val failure: MutableState<Pair<PrintNoticeCopy, PrinterCondition>?>,
    private val status: MutableState<Pair<Boolean?, String>?>,
    private val progress: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // The block is only handed over here and is not run at this point.
        printerTestSheetRun(scope, mock, running, failure, status, progress, "Test teksta") { runTextPrintTest(context) }
    }
}
