/*
 * Shows a single status row for printing, driven entirely by shared MutableState values that
 * callers own and update, so each change recomposes the row. While a PDF is being generated, a
 * print is running or the job waits in the queue, it shows a small spinner with a progress
 * message. Otherwise it shows an icon and the status text, styled as success, error or info. The
 * style comes from a leading "✓" or "⚠" marker in printStatus, and printFailed also forces the
 * error style.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons

@Composable
fun PrintStatusContent(
    successIconTint: Color,
    successTextColor: Color,
    isGeneratingPdf: MutableState<Boolean>,
    isPrinting: MutableState<Boolean>,
    waitingForQueue: MutableState<Boolean>,
    notAnswering: MutableState<Boolean>,
    printStatus: MutableState<String?>,
    printFailed: MutableState<Boolean>,
) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    // notAnswering alone does not enter this branch. It only changes the message
                    // while at least one of these three flags is also true.
                    if (isGeneratingPdf.value || isPrinting.value || waitingForQueue.value) {
                        // Spinner dok traje generisanje PDF-a, štampa ili čekanje u redu.
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        // Dok se štampač ne javlja (notAnswering==true), hardkodovana poruka
                        // ima prednost nad printStatus.
                        val statusText = when {
                            // PDF generation is checked first, so when isGeneratingPdf and
                            // notAnswering are both true, the PDF message is shown instead of the
                            // hardcoded one.
                            isGeneratingPdf.value -> stringResource(R.string.invoice_pdf_generating)
                            notAnswering.value -> "Štampač se ne javlja — pokušavam ponovo…"
                            else -> printStatus.value ?: stringResource(R.string.settings_printer_printing)
                        }
                        Text(text = statusText, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                    } else {
                        // Boja ikonice i teksta prati ishod: uspeh, greška ili informacija.
                        val statusIsSuccess = printStatus.value?.startsWith("✓") == true
                        // A status with no marker still gets the error style when printFailed is
                        // true. Success is tested first in every when below, so a "✓" status with
                        // printFailed set still renders with the success icon and colors.
                        val statusIsError = printFailed.value || printStatus.value?.startsWith("⚠") == true
                        val statusIcon = when {
                            statusIsSuccess -> AppIcons.success
                            statusIsError -> AppIcons.warning
                            else -> AppIcons.info
                        }
                        Icon(statusIcon, contentDescription = null, modifier = Modifier.size(16.dp),
                            tint = when { statusIsSuccess -> successIconTint; statusIsError -> MaterialTheme.colorScheme.error; else -> MaterialTheme.colorScheme.onPrimaryContainer })
                        Spacer(Modifier.width(8.dp))
                        // All leading markers and spaces are stripped, so "⚠ Paper out" displays
                        // as "Paper out". A null status gives an empty text next to the info icon.
                        val displayText = (printStatus.value ?: "").trimStart('✓', '⚠', ' ')
                        Text(text = displayText, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium,
                            color = when { statusIsSuccess -> successTextColor; statusIsError -> MaterialTheme.colorScheme.onErrorContainer; else -> MaterialTheme.colorScheme.onPrimaryContainer })
                    }
                }
}
