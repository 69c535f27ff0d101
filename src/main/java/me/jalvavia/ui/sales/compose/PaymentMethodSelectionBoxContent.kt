/*
 * Lays out the payment method list inside a constrained box. It derives a column count from the
 * available height and a card height, then caps the list's height to the resulting number of rows.
 * Card height starts at the nominal value and switches to the measured value once the size-change
 * modifier given to the list writes into cardHeightPx. Each change there recomposes this content
 * and remeasures the cap.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import me.jalvavia.util.log.FileLogger
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp

import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod

/**
 * The selection states are shared with the caller, so selections made here are what the confirm
 * step later reads.
 */
private class PaymentMethodSelectionBoxContent(
    private val nominalCardPx: Int,
    private val gapPx: Int,
    private val methods: List<PaymentMethod>,
    private val tablet: Boolean,
    private val methodListScroll: ScrollState,
    private val cardGap: Dp,
    private val cardHeightPx: MutableIntState,
    private val uiScale: Float,
    private val virmanInView: BringIntoViewRequester,
    private val primaryBgColor: Long,
    private val primaryTextColor: Long,
    private val selectedInvoiceType: MutableState<InvoiceType>,
    private val selectedPaymentMethod: MutableState<PaymentMethod?>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        val constraints = scope.constraints
        // An unbounded height becomes Int.MAX_VALUE, so the column calculation sees effectively
        // unlimited room.
        val availableListHeight =
            if (constraints.hasBoundedHeight) {
                constraints.maxHeight
            } else {
                Int.MAX_VALUE
            }
        val cardHeightMeasured = cardHeightPx.intValue
        // Zero means no card has been measured yet, so the nominal size stands in until the first
        // size change.
        val methodListEffectiveRowHeight =
            if (cardHeightMeasured > 0) {
                cardHeightMeasured
            } else {
                nominalCardPx
            }
        // Reading cardHeightPx here makes this composition recompute the columns once a real card
        // height arrives.
        val methodListDesiredColumns =
            methodListColumns(
                available = availableListHeight,
                itemWidth = methodListEffectiveRowHeight,
                gap = gapPx,
                count = methods.size,
                tablet = tablet,
            )
        // Keyed on the column count, so a log line is written each time the count changes, not on
        // every recomposition.
        LaunchedEffect(methodListDesiredColumns) {
            paymentMethodListEffect(methodListDesiredColumns, methods)
        }
        // Rows needed to place every method, rounded up
        val rowCount = (methods.size + methodListDesiredColumns - 1) / methodListDesiredColumns
        // Keyed on gap and row count only. The card height is read inside the measure block, so a
        // new height applies without recreating the layout. Example: 3 rows, card 100 px, gap 8 px
        // caps height at 3*100 + 2*8 = 316 px. Before measurement the cap is infinite, so the
        // parent's max height applies.
        val cardsLayout = remember(gapPx, rowCount) { PaymentMethodCardsLayout(gapPx, rowCount, cardHeightPx) }
        // The height cap sits outside verticalScroll, so it limits the scroll viewport while the
        // scrolled content keeps its full height.
        val scrollModifier =
            Modifier.fillMaxWidth()
                .layout(cardsLayout)
                .verticalScroll(methodListScroll)
        Column(
            modifier = scrollModifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(cardGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The remembered lambdas capture the state objects rather than their values, so they
            // stay correct across recompositions without keys.
            PaymentMethodsList(
                selectedInvoiceType.value,
                selectedPaymentMethod.value,
                remember { paymentMethodSelected(selectedInvoiceType, selectedPaymentMethod) },
                uiScale,
                Modifier.onSizeChanged(remember { cardSizeChanged(cardHeightPx) }),
                Modifier.bringIntoViewRequester(virmanInView),
                Color(primaryBgColor),
                Color(primaryTextColor),
                methods,
                methodListDesiredColumns,
                cardGap,
                tablet,
            )
        }
    }
}

/** Logs the column count the method list settled on. */
private fun paymentMethodListEffect(columns: Int, methods: List<PaymentMethod>) {
    // Runs inside the LaunchedEffect, so it fires once per distinct column count.
    FileLogger.i("PaymentMethodDialog", "[payment] ${methods.size} methods in $columns column(s)")
}

/** Caps the list's height at [rowCount] card rows once a card has been measured. */
private fun PaymentMethodCardsLayout(
    gapPx: Int,
    rowCount: Int,
    cardHeightPx: MutableIntState,
): MeasureScope.(Measurable, Constraints) -> MeasureResult = { measurable, constraints ->
    val card = cardHeightPx.intValue
    val rows = if (card > 0) rowCount * card + (rowCount - 1).coerceAtLeast(0) * gapPx else Constraints.Infinity
    val placeable = measurable.measure(constraints.copy(maxHeight = minOf(constraints.maxHeight, rows)))
    layout(placeable.width, placeable.height) { placeable.place(0, 0) }
}

/** Picking a method selects it. */
private fun paymentMethodSelected(
    selectedInvoiceType: MutableState<InvoiceType>,
    selectedPaymentMethod: MutableState<PaymentMethod?>,
): (PaymentMethod) -> Unit = { method -> selectedPaymentMethod.value = method }

/** Keeps the measured card height. */
private fun cardSizeChanged(cardHeightPx: MutableIntState): (IntSize) -> Unit = { size -> cardHeightPx.intValue = size.height }
