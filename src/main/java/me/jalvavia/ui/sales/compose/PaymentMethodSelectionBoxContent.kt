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
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp

import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod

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
    override fun BoxWithConstraintsScope.invoke() {
        val constraints = constraints
        // With unbounded height the column count is computed as if the list had unlimited vertical
        // room.
        val availableListHeight =
            if (constraints.hasBoundedHeight) {
                constraints.maxHeight
            } else {
                Int.MAX_VALUE
            }
        val cardHeightMeasured = cardHeightPx.intValue
        // A height of 0 means no card has been measured yet, so the nominal size stands in until
        // the first size change arrives.
        val methodListEffectiveRowHeight =
            if (cardHeightMeasured > 0) {
                cardHeightMeasured
            } else {
                nominalCardPx
            }
        val methodListDesiredColumns =
            methodListColumns(
                availableListHeightPx = availableListHeight,
                cardHeightPx = methodListEffectiveRowHeight,
                gapPx = gapPx,
                itemCount = methods.size,
                tablet = tablet,
            )
        // The effect restarts only when the column count changes, not on every recomposition.
        LaunchedEffect(methodListDesiredColumns) {
            paymentMethodListEffect(methodListDesiredColumns, methods)
        }
        // Rows needed to place every method, rounded up
        val rowCount = (methods.size + methodListDesiredColumns - 1) / methodListDesiredColumns
        // Example: 5 methods in 2 columns give (5 + 1) / 2 = 3 rows. The layout is rebuilt only
        // when the gap or row count changes. Card height is passed as state rather than as a key.
        val cardsLayout = remember(gapPx, rowCount) { PaymentMethodCardsLayout(gapPx, rowCount, cardHeightPx) }
        // Modifiers apply in order, so the custom layout wraps the scroll container and measures
        // against the outer constraints.
        val scrollModifier =
            Modifier.fillMaxWidth()
                .layout(cardsLayout)
                .verticalScroll(methodListScroll)
        Column(
            modifier = scrollModifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(cardGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The selection callback and size listener are remembered once, so they keep the same
            // identity across recompositions.
            PaymentMethodsList(
                selectedInvoiceType.value,
                selectedPaymentMethod.value,
                remember { paymentMethodSelected(selectedInvoiceType, selectedPaymentMethod) },
                uiScale,
                Modifier.onSizeChanged(remember { cardSizeChanged(cardHeightPx) }),
                Modifier.bringIntoViewRequester(virmanInView),
                primaryBgColor,
                primaryTextColor,
                methods,
                methodListDesiredColumns,
                cardGap,
                tablet,
            )
        }
    }
}
