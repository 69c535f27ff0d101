package me.jalvavia.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.print.PrintQueueService
import me.jalvavia.util.printer.PrintNoticeCopy
import me.jalvavia.util.printer.PrintNoticeTone
import me.jalvavia.util.printer.PrintNotices
import me.jalvavia.util.printer.PrinterCondition
import me.jalvavia.util.printer.PrinterConditionState

/**
 * A pending entry that has never been attempted (no last error, no last attempt
 * time, zero attempts) and is younger than this is still waiting on its first
 * print, so it is not surfaced as unprinted yet.
 */
const val FRESH_UNTRIED_GRACE_MS = 30_000L

/**
 * All four "untried" checks must hold together; one attempt, a recorded error or an attempt time
 * surfaces the entry at once. With createdAt 10_000, it is hidden at now 35_000 (25_000 < 30_000)
 * and shown from 40_000 (30_000 is not below the grace). A createdAt ahead of now gives a negative
 * age, so the entry counts as fresh.
 */
fun isFreshUntried(entry: PrintQueueEntry, nowMs: Long): Boolean =
    entry.status == "pending" &&
        entry.lastError == null &&
        entry.lastAttemptAt == null &&
        entry.attempts == 0 &&
        (nowMs - entry.createdAt) < FRESH_UNTRIED_GRACE_MS

/** Content padding for the compact row buttons in the sheet. */
internal val ROW_BUTTON_PADDING = PaddingValues(horizontal = 8.dp, vertical = 8.dp)

/**
 * Process-wide strip-emission state for the SHOWN / CLEARED log lines. Not composable state:
 * it is shared by every screen that embeds the banner.
 */
val unprintedStripLog = StripLogMarks()

/**
 * "Unprinted receipts" strip that expands into the full list on tap.
 *
 * "Unprinted" means a saved receipt whose paper print still has to run. Every
 * receipt behind this banner is already fiscalized - only the paper copy is
 * missing - and the retry action re-attempts printing only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnprintedReceiptsBanner(
    modifier: Modifier = Modifier,
    /** Log label naming which host screen embeds this banner. */
    screen: String = "Po\u010detna",
    /**
     * Changed when another part of the screen asks this banner to open its list;
     * each change to a positive value opens the sheet once.
     */
    openSheetRequests: Int = 0,
) {
    val app = remember { JalvaViaApplication.instance }
    val printQueueService = remember { app.printQueueService }
    // Read on every recomposition rather than remembered, so a schema change re-keys the flow
    // below.
    val schemaName = app.sessionManager.getSchemaName()
    // No schema means no session yet: show nothing instead of querying.
    val unprinted by remember(schemaName) {
        // flowOf(emptyList()) still emits, so unprinted becomes an empty list rather than null.
        // Without a session the strip stays hidden and the loaded path runs with zero.
        if (schemaName.isNullOrBlank()) flowOf(emptyList())
        else printQueueService.observeUnprinted()
    }.collectAsState(initial = null)
    val printerReport by PrinterConditionState.current.collectAsState()
    // Null when no printer report exists yet. Callers then treat the cause as unknown and log it
    // as "none".
    val condition = printerReport?.condition
    val drain by printQueueService.drainState.collectAsState()
    val scope = rememberCoroutineScope()
    var sheetVisible by remember { mutableStateOf(false) }

    /** Last retry tap - drives the in-sheet notice. */
    val retryTapState = remember { mutableStateOf<RetryTap?>(null) }
    var retryTap by retryTapState

    // The effect reruns only when the value changes, so sending the same number twice opens the
    // sheet once. A positive value present when the banner first composes also opens it.
    LaunchedEffect(openSheetRequests) {
        if (openSheetRequests > 0) {
            FileLogger.i(
                "UnprintedBanner",
                "Operator opened unprinted-receipts list on $screen from its snackbar",
            )
            // Clears the previous retry outcome so a reopened sheet never shows a stale notice.
            retryTap = null
            sheetVisible = true
        }
    }

    // Ticks every 5 s while any loaded entry is still fresh and untried, so the filter
    // below re-evaluates on its own without a new emission from the queue.
    val nowMs by produceState(System.currentTimeMillis(), unprinted) {
        // The producer restarts whenever the loaded list changes. It stops ticking as soon as no
        // entry is fresh, so no timer runs otherwise. Because it ticks every 5 s, a fresh entry
        // can stay hidden up to about 5 s past the grace window.
        while (true) {
            value = System.currentTimeMillis()
            if (unprinted?.any { isFreshUntried(it, value) } == true) {
                delay(5_000)
            } else {
                break
            }
        }
    }
    // Entries surfaced to the operator: everything except rows still inside the fresh-untried window.
    val shownUnprinted =
        (unprinted ?: emptyList()).filterNot {
            // Uses the ticking nowMs rather than the clock, so the filter changes only on a tick
            // or a new emission.
            isFreshUntried(it, nowMs)
        }

    // One log line when the strip appears and one when it clears; the initial load is skipped.
    LaunchedEffect(if (unprinted == null) null else shownUnprinted.size) {
        // Until the first emission unprinted is null, and shownUnprinted is empty only because
        // nothing is loaded yet. Passing that to the shared marks would read as a transition to
        // zero.
        if (unprinted == null) return@LaunchedEffect // initial load - not a state transition
        // The marks are process-wide and keyed by screen, so they decide whether this count is a
        // SHOWN or CLEARED transition; null means nothing to log.
        when (unprintedStripLog.onCount(screen, shownUnprinted.size)) {
            StripLogEvent.SHOWN -> {
                // The condition is read at the moment of the transition and is not an effect key.
                // A later printer change alone never writes another line.
                val cause = condition?.name ?: "none"
                // Statuses other than these four count toward the total but toward none of the
                // breakdown figures.
                val pending = shownUnprinted.count { it.status == "pending" }
                val printing = shownUnprinted.count { it.status == "printing" }
                val failed = shownUnprinted.count { it.status == "failed" }
                val expired = shownUnprinted.count { it.status == "expired" }
                FileLogger.i(
                    "UnprintedBanner",
                    "strip SHOWN on $screen: ${shownUnprinted.size}, cause=$cause " +
                        "($pending waiting, $printing printing, $failed failed, $expired expired)",
                )
            }
            StripLogEvent.CLEARED -> FileLogger.i(
                "UnprintedBanner",
                "strip CLEARED on $screen — no unprinted receipts remain",
            )
            null -> Unit
        }
    }

    // Expands in and shrinks out as the surfaced list gains or loses entries.
    AnimatedVisibility(
        visible = shownUnprinted.isNotEmpty(),
        modifier = modifier,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        UnprintedStrip(
            count = shownUnprinted.size,
            condition = condition,
            onClick = {
                FileLogger.i(
                    "UnprintedBanner",
                    "Operator opened unprinted-receipts list on $screen (${shownUnprinted.size}), " +
                        "cause=${condition?.name ?: "none"}",
                )
                retryTap = null
                sheetVisible = true
            },
        )
    }

    // Auto-close when the last entry leaves the list - but not while a drain is still
    // running, so its progress stays visible until it finishes.
    LaunchedEffect(shownUnprinted.isEmpty(), sheetVisible, drain.active) {
        // The loaded check keeps a sheet opened through openSheetRequests before the first
        // emission from closing at once on the still-empty list.
        if (sheetVisible && unprinted != null &&
            shownUnprinted.isEmpty() && !drain.active
        ) {
            FileLogger.i("UnprintedBanner", "All receipts cleared — closing list")
            sheetVisible = false
        }
    }

    if (sheetVisible) {
        ModalBottomSheet(onDismissRequest = { sheetVisible = false }) {
            // printerReady is taken at tap time, but condition is the current one. The notice
            // follows live printer changes while the sheet is open.
            val notice = retryTap?.let { tap ->
                retryNotice(tap.count, tap.printerReady, condition)
            }
            // Enqueue and dismiss run in the composition scope, so they are cancelled if the
            // banner leaves composition before they finish.
            UnprintedReceiptsSheet(
                list = shownUnprinted,
                condition = condition,
                notice = notice,
                drain = drain,
                onRetry = RetryEntriesHandler(scope, app, screen, condition, retryTapState, printQueueService),
                onDismissEntry = DismissEntryHandler(scope, printQueueService, screen),
            )
        }
    }
}

/**
 * The collapsed notice strip: a compact AMBER status band painted with the shared
 * [StatusBand], carrying the print glyph and a "PRIKAŽI" action that opens the list.
 */
@Composable
private fun UnprintedStrip(
    count: Int,
    condition: PrinterCondition?,
    onClick: () -> Unit,
) {
    val text = unprintedStripText(count, condition)
    val ink = rememberBandColors(BandTone.AMBER).ink
    val body = buildAnnotatedString { appendCounted(text, ink) }
    StatusBand(
        tone = BandTone.AMBER,
        text = body,
        icon = AppIcons.print,
        action = "PRIKAŽI",
        onClick = onClick,
        description = "$text. Dodirnite za listu i ponovnu štampu.",
    )
}

/**
 * The full list, inside a ModalBottomSheet. The wording describes the paper copy
 * only: every row is already fiscalized and saved.
 */
@Composable
private fun UnprintedReceiptsSheet(
    list: List<PrintQueueEntry>,
    condition: PrinterCondition?,
    notice: RetryNotice?,
    drain: PrintQueueService.DrainState,
    onRetry: (List<PrintQueueEntry>) -> Unit,
    onDismissEntry: (PrintQueueEntry) -> Unit,
) {
    // One formatter for the sheet, not one per row.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Rows being printed right now are left out of the bulk retry.
    val retryable = list.filter { it.status != "printing" }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Neodštampani računi",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // The bulk action appears only for two or more retryable rows; a single row is retried
            // from its own button. It is disabled while a drain runs.
            if (retryable.size > 1) {
                TextButton(
                    onClick = { onRetry(retryable) },
                    enabled = !drain.active,
                ) { Text("Ponovi sve (${retryable.size})") }
            }
        }
        // Reassurance before the rows: only the paper copy is owed.
        Text(
            "Računi su fiskalizovani i važeći — nije odštampan samo papir.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (condition != null) {
            PrinterConditionCard(PrintNotices.forQueue(condition))
        }
        // Drain progress while it runs, otherwise the outcome of the last retry tap.
        if (drain.active) {
            // Drain progress takes precedence over the retry notice, which shows only once no
            // drain is active.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                    // The printed count is shown only after the first receipt of the drain has
                    // printed.
                    val progressText = if (drain.printed > 0) {
                        "Štampanje u toku — ${drain.printed} odštampano…"
                    } else {
                        "Štampanje u toku…"
                    }
                    Text(
                        progressText,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
            }
        } else if (notice != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Text(
                    notice.text,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
        LazyColumn(
            modifier = Modifier.heightIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each row's identity as entries leave the list mid-drain.
            items(list.size, key = { UnprintedSheetIdSelector(list[it]) }) { index ->
                UnprintedReceiptsRowItem(list, index, condition, onDismissEntry, drain, { onRetry(listOf(it)) }, timeFormat)
            }
        }
        Text(
            "Neodštampan račun ostaje na listi dok ga ne odštampate ili uklonite. Kopiju možete odštampati i iz Računa.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The printer's current condition as a card built from the shared PrintNotices copy.
 * Red for a red notice tone, amber otherwise.
 */
@Composable
private fun PrinterConditionCard(copy: PrintNoticeCopy) {
    // Only a red notice tone switches to the warning icon and the stronger 0.4 border; every other
    // tone renders amber.
    val red = copy.tone == PrintNoticeTone.RED
    val toneC = if (red) WebTone.RED else WebTone.AMBER
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(toneC.c500.copy(alpha = 0.12f))
            .border(
                1.dp,
                toneC.c500.copy(alpha = if (red) 0.4f else 0.35f),
                RoundedCornerShape(12.dp),
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = if (red) AppIcons.warning else AppIcons.print,
            contentDescription = null,
            modifier = Modifier.padding(top = 1.dp).size(16.dp),
            tint = toneC.text,
        )
        Column {
            Text(
                copy.title,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = toneC.text,
            )
            Text(
                copy.instruction,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * One row's reason text and tone, derived from the entry status, its last error
 * and the current printer condition. Pure, so it is testable without Compose.
 */
fun unprintedRowReason(
    status: String,
    lastError: String?,
    condition: PrinterCondition?,
): UnprintedRowReason = when (status) {
    "printing" -> UnprintedRowReason(
        "Štampanje…",
        UnprintedRowTone.PRINTING,
    )
    "failed" -> UnprintedRowReason(
        "Nije odštampan — ${PrintNotices.failedRowReason(lastError)}",
        UnprintedRowTone.FAILED,
    )
    "expired" -> UnprintedRowReason(
        "Nije odštampan u roku od 24 h",
        UnprintedRowTone.FAILED,
    )
    else -> UnprintedRowReason(
        when (condition) {
            // The when has no else branch, so a new PrinterCondition value needs its own waiting
            // text here before this compiles.
            null -> "Čeka ponovni pokušaj štampe"
            PrinterCondition.PAPER_OUT -> "Čeka papir"
            PrinterCondition.COVER_OPEN -> "Čeka zatvaranje poklopca"
            PrinterCondition.OVERHEATED -> "Čeka da se štampač ohladi"
            PrinterCondition.NOT_RESPONDING -> "Čeka štampač"
        },
        UnprintedRowTone.WAITING,
    )
}

/**
 * What a retry tap resulted in, shown as a notice in the sheet.
 */
fun retryNotice(
    count: Int,
    printerReady: Boolean,
    condition: PrinterCondition?,
): RetryNotice = when {
    // Order matters: an unconfigured printer wins over any reported condition, and only then does
    // a specific condition win over the scheduled message.
    !printerReady -> RetryNotice(
        RetryNoticeKind.PRINTER_UNAVAILABLE,
        "Štampač nije dostupan — štampa će krenuti čim se poveže.",
    )
    // NOT_RESPONDING names no specific cause, so it falls through to the scheduled notice.
    condition != null && condition != PrinterCondition.NOT_RESPONDING ->
        RetryNotice(
            RetryNoticeKind.STILL_REPORTS,
            "Štampač i dalje ${PrintNotices.settingsTail(condition)}.",
        )
    // Any count other than 1 uses the plural form, including 0, which reads "za 0 računa".
    count == 1 -> RetryNotice(RetryNoticeKind.SCHEDULED, "Štampa zakazana.")
    else -> RetryNotice(
        RetryNoticeKind.SCHEDULED,
        "Štampa zakazana za $count računa.",
    )
}

/**
 * The strip's wording: the count first, then the printer cause when one is known.
 */
fun unprintedStripText(
    count: Int,
    condition: PrinterCondition?,
): String {
    val base = unprintedLabel(count)
    // The strip text carries the cause only when a condition is known, as "<label> · <short
    // cause>".
    return if (condition == null) base else "$base · ${PrintNotices.shortCause(condition)}"
}

/**
 * Short form of an invoice number: the second and third "/"-separated parts when
 * there are at least three, the number as is otherwise, and "Račun #id" when blank.
 */
internal fun shortInvoiceNo(invoiceNumber: String?, id: Long): String {
    if (!invoiceNumber.isNullOrBlank()) {
        val parts = invoiceNumber.split("/")
        // "A/B/C/D" gives "B/C"; "A/B" has fewer than three parts and is returned unchanged.
        return if (parts.size >= 3) "${parts[1]}/${parts[2]}" else invoiceNumber
    }
    // Null and blank numbers both fall back to the entry id.
    return "Račun #$id"
}

/** "N računa nije odštampano" with the grammatical number matching [n]. */
fun unprintedLabel(n: Int): String {
    // Grammatical number follows the last one and two digits. 1, 21 and 101 take the singular.
    // 2–4, 22 and 34 take "nisu odštampana". 0, 5–20, 11–14 and 25 take "nije odštampano".
    val lastDigit = n % 10
    val lastTwoDigits = n % 100
    return when {
        // 11 is excluded, so it falls to the last form despite ending in 1.
        lastDigit == 1 && lastTwoDigits != 11 -> "$n račun nije odštampan"
        // 12–14 are excluded the same way. A negative n yields negative remainders and always
        // lands in the last form.
        lastDigit in 2..4 && lastTwoDigits !in 12..14 -> "$n računa nisu odštampana"
        else -> "$n računa nije odštampano"
    }
}
