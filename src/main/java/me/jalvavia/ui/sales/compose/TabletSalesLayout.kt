package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.util.CurrencyFormatter

/**
 * The tablet sales screen: the cart on the left, its share set by the panel ratio, and the catalog on
 * the right with the price list and the quick-pay buttons in its footer.
 */
@Composable
fun TabletSalesLayout(
    look: SalesLook,
    state: TabletSalesState,
    actions: TabletSalesActions,
) {
    val scope = rememberCoroutineScope()
    val decisions = remember(scope) { TabletLayoutDecisions(scope) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val cartWidth = tabletCartWidth(maxWidth, look.panelRatio.leftFraction)
        Row(Modifier.fillMaxSize()) {
            TabletCartPane(look, state, actions, cartWidth)
            VerticalDivider(thickness = TABLET_PANEL_DIVIDER)
            TabletCatalogPane(look, state, actions, decisions, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

/** Payment needs items, or open orders in table mode, and waits for a submission and the table's first order read. */
private fun tabletCanPay(state: TabletSalesState): Boolean =
    (state.cart.isNotEmpty() || (state.tableMode != null && state.openOrders.isNotEmpty())) &&
        !state.isSubmitting && (state.tableMode == null || !state.openOrdersReadInFlight)

/** The cart: its header, buyer, lines by segment, the table's open orders, the totals and the order and pay buttons. */
@Composable
private fun TabletCartPane(look: SalesLook, state: TabletSalesState, actions: TabletSalesActions, width: Dp) {
    val narrow = tabletCartNarrow(width)
    Column(Modifier.width(width).fillMaxHeight()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = actions.onBack) { Icon(AppIcons.back, contentDescription = "Povratak u meni") }
            Text(
                state.tableMode?.tableLabel ?: state.companyName,
                Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (state.canLogout) {
                IconButton(onClick = actions.onLogout) { Icon(AppIcons.logout, contentDescription = "Odjavi se") }
            }
        }
        state.buyer?.let { BuyerStrip(it, state.buyerProblem, actions.onClearBuyer, actions.onEditBuyer) }
        val segments = state.cart.groupBy { it.segmentIndex }.toSortedMap()
        LazyColumn(Modifier.weight(1f)) {
            item { with(CartHeaderRow(state.cart)) { Header() } }
            state.restoredCartAt?.let { at ->
                item(key = "restored-cart") { CartRestoredItem(at, actions.onEmptyRestoredCart, state.isSubmitting) }
            }
            // Headers show once a second segment exists or is about to.
            val headers = segments.size >= 2 || state.pendingNewSegment
            segments.entries.forEachIndexed { position, (segment, lines) ->
                if (headers) item(key = "seg-header-$segment") { Box(Modifier.padding(horizontal = 12.dp)) { CartSegmentLabel(position) } }
                CartItemsContent(lines, state, narrow, tablet = true, tabletCartQuantityAbove(narrow), actions)(this)
            }
            if (state.segmentsEnabled && state.cart.isNotEmpty()) {
                item(key = "new-segment-row") {
                    CartBottomSegmentItem(state.pendingNewSegment, state.isSubmitting, actions.onNewSegment, true, {}, segments)(this)
                }
            }
        }
        if (state.tableMode != null) OrdersPreviewPanel(state.openOrders, Modifier.padding(8.dp), look.uiScale)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (state.canDiscountTotal) {
                TextButton(onClick = actions.onGlobalDiscount) { with(DiscountButtonContent(look.uiScale, state.discount)) { Content() } }
            } else {
                Spacer(Modifier.width(1.dp))
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(stringResource(R.string.cart_for_payment).removeSuffix(":"), style = MaterialTheme.typography.bodyMedium)
                Text(
                    CurrencyFormatter.format(state.total),
                    color = AtlasColors.success,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
        Column(Modifier.padding(horizontal = 12.dp).padding(bottom = TABLET_BOTTOM_INSET), Arrangement.spacedBy(8.dp)) {
            val buttonHeight = tabletQuickPayHeight(true)
            if (state.tableMode != null) {
                Button(
                    onClick = actions.onSendOrder,
                    enabled = state.cart.isNotEmpty() && !state.isSubmitting,
                    modifier = Modifier.fillMaxWidth().height(buttonHeight),
                ) { Text("ORDER", fontWeight = FontWeight.Bold) }
            }
            OutlinedButton(
                onClick = actions.onShowPaymentDialog,
                enabled = tabletCanPay(state),
                modifier = Modifier.fillMaxWidth().height(buttonHeight),
            ) { PayButtonLabel(15) }
        }
    }
}

/** The catalog: search, categories, the product tiles and the footer. */
@Composable
private fun TabletCatalogPane(
    look: SalesLook,
    state: TabletSalesState,
    actions: TabletSalesActions,
    decisions: TabletLayoutDecisions,
    modifier: Modifier,
) {
    val onGroup = GroupSelectionHandler(state.searchQuery, actions, LocalSoftwareKeyboardController.current, LocalFocusManager.current)
    SideEffect(LargeTilesReporter(decisions, look))
    Column(modifier) {
        Spacer(Modifier.height(8.dp))
        SalesSearchField(state.searchQuery, actions::onSearch, actions.onSearchSubmit)
        SalesCategories(
            look, state.categories, state.selectedCategory, state.searchQuery, state.products.size,
            actions::onSelectCategory, onGroup, decisions,
        )
        // Tiles only: the tablet has no list view.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val configuration = LocalConfiguration.current
            val spacing = 8.dp
            val upright = tabletGridUpright(true, configuration.screenWidthDp, configuration.screenHeightDp)
            val columns = tabletGridColumns(look.tabletGridColumns, maxWidth - spacing * 2, spacing, upright)
            val tileWidth = (maxWidth - spacing * (columns + 1)) / columns
            val badgeStrip = tabletTileBadgeStrip(tileWidth)
            SideEffect(BadgeStripClickAction(BadgeStripReporter(decisions), badgeStrip, tileWidth))
            val typeTags = if (look.groupsMode && state.searchQuery.isNotBlank()) state.categories.associate { it.id to it.type } else null
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                contentPadding = PaddingValues(spacing),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalArrangement = Arrangement.spacedBy(spacing),
            ) {
                TabletProductsGridContent(
                    state.products, state.cart, look.tileColors, look.borderStrength, look.borderOpacity, look.tileScheme,
                    look.tileButtonScale, look.tileTextScale, look.uppercaseNames, look.priceTextColor, 1f, typeTags,
                    badgeStrip, actions.onProductClick,
                )(this)
            }
        }
        TabletProductsFooter(state, actions, decisions)
    }
}

/** The grid's footer: the price list ("Cjenovnik"), GOTOVINA and KARTICA; they stack when one row is too narrow. */
@Composable
private fun TabletProductsFooter(state: TabletSalesState, actions: TabletSalesActions, decisions: TabletLayoutDecisions) {
    val priceListExpanded = remember { mutableStateOf(false) }
    val canPay = tabletCanPay(state)
    val height = tabletQuickPayHeight(true)
    Layout(
        content = {
            Box {
                OutlinedButton(onClick = ExpandPriceListAction(priceListExpanded), enabled = state.priceLists.isNotEmpty()) {
                    PriceListRowContent(state.selectedPriceList, state.selectedPriceList?.isDefault == false)
                }
                DropdownMenu(expanded = priceListExpanded.value, onDismissRequest = CollapsePriceListAction(priceListExpanded)) {
                    PriceListMenuItems(state.priceLists, actions.onPriceListSelect, priceListExpanded, state.selectedPriceList)
                }
            }
            Button(
                onClick = { actions.onPay(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CASH.apiValue, state.total))) },
                enabled = canPay,
                modifier = Modifier.height(height),
            ) { Text("GOTOVINA", fontWeight = FontWeight.Bold) }
            Button(
                onClick = { actions.onPay(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CARD.apiValue, state.total))) },
                enabled = canPay,
                modifier = Modifier.height(height),
            ) { Text("KARTICA", fontWeight = FontWeight.Bold) }
        },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(top = 8.dp, bottom = TABLET_BOTTOM_INSET),
        measurePolicy = remember(decisions) { TabletFooterMeasurePolicy(FooterReporter(decisions), tablet = true) },
    )
}
