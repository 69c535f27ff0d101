package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasDialog
import me.jalvavia.ui.common.DialogAction
import me.jalvavia.ui.common.WebTone
import me.jalvavia.util.CurrencyFormatter

private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Shown when a card charge did not reach a definite outcome. The cashier can
 * close the dialog, re-issue the sale, or (when permitted) open Invoices to
 * check the sale first.
 */
@Composable
fun UnknownOutcomeDialog(
    prompt: UnknownOutcomePrompt,
    onOpenInvoices: () -> Unit,
    onReissue: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The amount and time fill the chosen body string's placeholders, in that order.
    val amount = CurrencyFormatter.format(prompt.amount)
    // 24-hour clock, e.g. 14:05.
    val time = prompt.attemptedAt.format(TIME_FORMAT)
    // Reminder cases are checked first; invoice access then picks between the access and no-access
    // wording.
    val body = when {
        prompt.isReminder && prompt.canOpenInvoices -> R.string.unknown_outcome_reminder_body
        prompt.isReminder -> R.string.unknown_outcome_reminder_body_no_access
        prompt.canOpenInvoices -> R.string.unknown_outcome_body
        else -> R.string.unknown_outcome_body_no_access
    }
    AtlasDialog(
        title = stringResource(
            if (prompt.isReminder) R.string.unknown_outcome_reminder_title
            else R.string.unknown_outcome_title
        ),
        onClose = onDismiss,
        body = stringResource(body, amount, time),
        icon = AppIcons.warning,
        iconTone = WebTone.AMBER,
        secondaryAction = DialogAction(
            stringResource(R.string.unknown_outcome_close),
            onDismiss,
        ),
        primaryAction = DialogAction(
            stringResource(R.string.unknown_outcome_reissue),
            onReissue,
        ),
        // Only offered to cashiers who can open Invoices.
        tertiaryAction = if (prompt.canOpenInvoices) DialogAction(
            stringResource(R.string.unknown_outcome_open_invoices),
            onOpenInvoices,
        ) else null,
    )
}

/** True once [active] has stayed true for [afterMillis], and only while it is
 * still true. Resets whenever [active] flips so a fresh charge doesn't inherit a
 * stale flag. */
@Composable
fun rememberSlowFlag(active: Boolean, afterMillis: Long = 5_000): Boolean {
    var slow by remember { mutableStateOf(false) }
    // Keyed on active, so each flip cancels any pending delay and starts again from false.
    LaunchedEffect(active) {
        slow = false
        if (active) {
            delay(afterMillis)
            slow = true
        }
    }
    // The extra active check hides the flag in the frame after active turns false, before the
    // restarted effect has cleared it.
    return slow && active
}
