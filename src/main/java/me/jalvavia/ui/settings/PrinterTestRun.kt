package me.jalvavia.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.jalvavia.util.printer.PrintNoticeCopy
import me.jalvavia.util.printer.PrinterCondition
import me.jalvavia.util.printer.PrinterResult

/**
 * Runs the printer test sequence in [scope], reporting progress and the
 * outcome through the given states.
 */
internal class PrinterTestRun(
    private val scope: CoroutineScope,
    private val mock: Boolean,
    private val running: MutableState<Boolean>,
    private val failure: MutableState<Pair<PrintNoticeCopy, PrinterCondition>?>,
    private val context: Context,
    private val status: MutableState<Pair<Boolean?, String>?>,
    private val progress: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
            scope.launch {
                running.value = true
                // Clears the previous run's failure so it is not shown while this run is in
                // progress.
                failure.value = null
                // The last step ("Završetak") only feeds paper and does not
                // count towards the failures.
                val steps = listOf(
                    PrinterTestStep("Tekst", "Test teksta", true, textPrintStep(context)),
                    PrinterTestStep("Račun", "Test računa", true, receiptPrintStep(context)),
                    PrinterTestStep("Slika", "Test slike", true, { runBitmapPrintTest(context) }),
                    PrinterTestStep("PDF", "Test PDF-a", true, { runPdfPrintTest(context) }),
                    PrinterTestStep("Završetak", "Završetak", false, { runFeedPaperTest(context) })
                )
                // Later steps keep running after a failure; the first failure
                // in step order is the one reported.
                val failures = arrayListOf<Pair<String, PrinterResult.Error>>()
                steps.forEachIndexed { i, step ->
                    status.value = null to "${i + 1}/${steps.size} — ${step.name}…"
                    // Divides by steps.size + 1 so the bar never fills during a step. With five
                    // steps it goes 1/6 to 5/6, and only completion sets it to 1.
                    progress.floatValue = (i + 1f) / (steps.size + 1)
                    val r = attempt(step.test)
                    // Only Error results from counting steps are kept, so a failed paper feed
                    // never changes the outcome.
                    if (r is PrinterResult.Error && step.counts) failures.add(step.label to r)
                }
                progress.floatValue = 1f
                val err = PrinterTestCopy.firstFailure(failures)
                when {
                    // A failure takes precedence over the mock message, so it is reported even in
                    // mock mode.
                    err != null -> showFailure(status, failure, err.first, err.second)
                    // Mock mode never touches hardware, so it must never
                    // claim printouts happened
                    mock -> status.value = null to "Bez štampača — ništa nije odštampano"
                    else -> status.value = true to "Svi testovi uspješni"
                }
                // Cleared only after the outcome has been posted.
                running.value = false
            }
    }
}
