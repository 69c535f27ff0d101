/*
 * Pure helpers behind a split-payment dialog: they edit the amount text, work out what is left to
 * pay, decide whether a split can be confirmed, build invoice payment items, and pick the layout.
 * A keystroke goes through splitAmountEdit, which validates it with normaliseSplitAmountInput and
 * the SPLIT_AMOUNT_INPUT pattern. The amount is stored with a dot and displayed with a comma, and
 * splitAmountShown and splitAmountFieldValue decide the text an idle or focused field holds.
 * splitEnteredTotal adds up the legs for splitFillRemaining, splitIsComplete and
 * splitConfirmDecision, and splitPaymentItems maps each method to its API string. Nothing here
 * keeps state: every function returns a new value from its arguments.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.math.BigDecimal
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.invoice.InvoiceRequest

// Layout sizes for the split dialog, in dp.
internal val SPLIT_LEG_PADDING_H: Float = 4f
internal val SPLIT_LEG_PADDING_V: Float = 3.5f
internal val SPLIT_LEG_ROW_GAP: Float = 5f
internal val SPLIT_LEG_GAP: Float = 5f

// Gap between the legs in the two-pane layout.
internal val SPLIT_TWO_PANE_LEG_GAP: Float = 8f

// Maximum width of the two-pane split dialog.
internal val SPLIT_TWO_PANE_MAX_WIDTH: Float = 1100f

// Two-pane column widths, as fractions of the dialog width.
internal val SPLIT_PANE_LEFT: Float = 0.48f
/**
 * Together with SPLIT_PANE_LEFT this takes 0.52 of the dialog width, leaving 0.48.
 */
internal val SPLIT_PANE_GAP: Float = 0.04f

// Paddings and line gap of the tight summary card.
internal val SPLIT_SUMMARY_TIGHT_HEAD: Float = 5f
internal val SPLIT_SUMMARY_TIGHT_TOP: Float = 2f
internal val SPLIT_SUMMARY_TIGHT_ROW: Float = 6f
internal val SPLIT_SUMMARY_TIGHT_ROW_GAP: Float = 1f
internal val SPLIT_SUMMARY_TIGHT_BOTTOM: Float = 2f

// Height of the tight summary card.
internal val SPLIT_SUMMARY_TIGHT_HEIGHT: Float = 48f

// Height of a method leg and of its method row.
internal val SPLIT_LEG_HEIGHT: Float = 46f
internal val SPLIT_LEG_METHOD_ROW: Float = 15f

/**
 * The when has no else branch, so a new PaymentMethod value must get an API string here before
 * this compiles.
 */
private fun paymentMethodToApiType(method: PaymentMethod): String = when (method) {
    // A leg marked SPLIT is sent as the same type as cash.
    PaymentMethod.CASH, PaymentMethod.SPLIT -> "BANKNOTE"
    PaymentMethod.CARD -> "CARD"
    PaymentMethod.WIRE_TRANSFER -> "ACCOUNT"
    PaymentMethod.BUSINESS_CARD -> "BUSINESSCARD"
    // CASH_INVOICE and OTHER_CASH both send OTHER-CASH.
    PaymentMethod.CASH_INVOICE, PaymentMethod.OTHER_CASH -> "OTHER-CASH"
    PaymentMethod.VOUCHER -> "SVOUCHER"
    PaymentMethod.ORDER -> "ORDER"
    PaymentMethod.COMPANY -> "COMPANY"
    PaymentMethod.FACTORING -> "FACTORING"
    PaymentMethod.OTHER -> "OTHER"
}

/**
 * A typed split amount normalised for the domain: a bare number with a dot, ready for
 * BigDecimal and the payment entry. Blank normalises to blank (a leg is simply empty);
 * anything that is not a single number normalises to null.
 */
internal fun normaliseSplitAmountInput(typed: String): String? = when {
    // An empty field is accepted as "", not rejected, so a leg can be cleared.
    typed.isEmpty() -> ""
    // The pattern must match the whole string: "12,5" becomes "12.5" and "12," becomes "12.". A
    // lone "," becomes ".", which later parses as nothing and counts as zero. "1.2.3" and "-5"
    // return null.
    SPLIT_AMOUNT_INPUT.matches(typed) -> typed.replace(',', '.')
    else -> null
}

/** The displayed form of an amount: "." is shown as ",". */
internal fun splitAmountForDisplay(amount: String): String = amount.replace('.', ',')

/**
 * What an amount field SHOWS. While it is focused, or while idle formatting is off, it
 * shows exactly what was typed. Otherwise it shows the figure rounded to two places.
 * Shows "." as ",".
 */
internal fun splitAmountShown(amount: String, focused: Boolean, formatIdle: Boolean): String {
    // Typed text is left alone while editing, so rounding never fights the cursor.
    if (focused || !formatIdle) return splitAmountForDisplay(amount)
    // Blank, and anything that is not really a number, is left exactly as it was.
    val parsed = amount.toBigDecimalOrNull() ?: return splitAmountForDisplay(amount)
    // HALF_UP to two places: "12.5" shows as "12,50" and "0.125" as "0,13".
    return splitAmountForDisplay(parsed.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString())
}

/**
 * The field value to HOLD next. While the shown string has not moved this returns `held`
 * untouched, so the cursor and selection are kept.
 */
internal fun splitAmountFieldValue(held: TextFieldValue, shown: String): TextFieldValue =
    if (held.text != shown) TextFieldValue(shown, TextRange(shown.length)) else held

/**
 * One amount keystroke. An unchanged text (e.g. a cursor move) keeps the typed value with
 * no new figure; a rejected input keeps the current value with no figure.
 */
internal fun splitAmountEdit(current: TextFieldValue, typed: TextFieldValue): SplitAmountEdit {
    // A cursor or selection change only: the typed selection is kept, and the null figure tells
    // the caller not to update the amount.
    if (typed.text == current.text) return SplitAmountEdit(typed, null)
    // A rejected keystroke returns the old value, text and cursor, so the character simply does
    // not appear.
    val value = normaliseSplitAmountInput(typed.text) ?: return SplitAmountEdit(current, null)
    // Normalising and displaying only swap "," and ".", so the text length is unchanged and the
    // typed selection stays valid. For example, "3.5" is shown as "3,5" and the figure is "3.5".
    return SplitAmountEdit(typed.copy(text = splitAmountForDisplay(value)), value)
}

/** What the remaining line is showing right now. */
internal fun splitOstatak(remaining: BigDecimal, keepInPlace: Boolean): SplitOstatak = when {
    // Only a positive remainder turns the line on. Zero and an overpaid split both fall through.
    remaining.signum() > 0 -> SplitOstatak.ON
    keepInPlace -> SplitOstatak.OFF
    // Nothing left to split and the line is not kept in place.
    else -> SplitOstatak.HIDDEN
}

/**
 * Fill a leg with whatever is left unpaid. Exact decimal math — never floats — and
 * nothing at all when there is nothing left, so a completed split is never disturbed
 * by a stray tap.
 */
internal fun splitFillRemaining(
    entries: List<SplitPaymentEntry>,
    index: Int,
    total: BigDecimal,
): List<SplitPaymentEntry> {
    // Legs that do not parse count as zero. With a total of 100 and legs "30" and "", the
    // remaining amount is 70.00.
    val remaining = total.subtract(splitEnteredTotal(entries)).setScale(2, java.math.RoundingMode.HALF_UP)
    // The same list instance comes back unchanged when the split is paid or overpaid, or when the
    // index is out of range.
    if (remaining.signum() <= 0 || index !in entries.indices) return entries
    val selected = entries[index]
    // The remainder is added to the leg's own amount rather than replacing it. Filling the "30"
    // leg above gives 100.00.
    val current = selected.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val combined = current.add(remaining).setScale(2, java.math.RoundingMode.HALF_UP)
    // The copy leaves the caller's list untouched.
    val next = entries.toMutableList()
    // toPlainString keeps the amount out of scientific notation.
    next[index] = selected.copy(amount = combined.toPlainString())
    return next
}

/**
 * Total entered so far across all split legs.
 */
internal fun splitEnteredTotal(entries: List<SplitPaymentEntry>): BigDecimal {
    // Blank or non-numeric legs add zero. The sum keeps its full scale, and callers round it.
    return entries.fold(BigDecimal.ZERO) { acc, e ->
        acc + (e.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO)
    }
}

/**
 * Whether this split can be confirmed: every leg has been given a positive amount and
 * the legs sum to the total.
 */
internal fun splitIsComplete(
    entries: List<SplitPaymentEntry>,
    total: BigDecimal
): Boolean {
    // Rounding comes before the zero test. A total of 10 with legs "5" and "4.996" leaves 0.004,
    // which rounds to 0.00 and counts as paid.
    val remaining = total.subtract(splitEnteredTotal(entries)).setScale(2, java.math.RoundingMode.HALF_UP)
    // signum is used because after setScale the value is 0.00, which equals() would not match
    // against BigDecimal.ZERO.
    val remainingIsZero = remaining.signum() == 0
    // A blank or zero leg blocks confirming even when the other legs cover the total. An empty
    // list passes this check, so remaining alone decides.
    val allLegsPositive = entries.all { (it.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO) > BigDecimal.ZERO }
    return remainingIsZero && allLegsPositive
}

/**
 * Confirm decision: an incomplete split is never confirmed; a split whose legs require a
 * customer asks the operator to mark one first when none is set.
 */
internal fun splitConfirmDecision(
    entries: List<SplitPaymentEntry>,
    total: BigDecimal,
    hasCustomer: Boolean
): SplitConfirm = when {
    // Completeness is checked first, so an incomplete split never reaches the customer check.
    !splitIsComplete(entries, total) -> SplitConfirm.NOT_READY
    // The legs are asked whether they need a customer only when none is set.
    !hasCustomer && splitRequiresCustomer(entries) -> SplitConfirm.MARK_KUPAC
    else -> SplitConfirm.SEND
}

/** Convert the leg entries to payment items for the invoice request. */
internal fun splitPaymentItems(entries: List<SplitPaymentEntry>): List<InvoiceRequest.PaymentItem> =
    entries.map { entry ->
        InvoiceRequest.PaymentItem(
            paymentMethodToApiType(entry.method),
            BigDecimal(entry.amount)
        )
    }

/** Height of the left pane: header, summary and buttons with their gaps. */
internal fun splitLeftPaneHeight(header: Int, summary: Int, buttons: Int, gap: Int, buttonsGap: Int): Int =
    header + gap + summary + buttonsGap + buttons

/** Two panes only on a landscape tablet while the keyboard is up or the window is short. */
internal fun splitTwoPane(tablet: Boolean, landscape: Boolean, keyboardUp: Boolean, shortWindow: Boolean): Boolean =
    tablet && landscape && (keyboardUp || shortWindow)

// A leg amount is a number: rejecting a second separator keeps "1.2.3" out of BigDecimal.
private val SPLIT_AMOUNT_INPUT: Regex = Regex("[0-9]*([.,][0-9]*)?")
