package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.article.Category

/** Search, category chips, the product grid and the cart panel of the phone sales screen. */
@Composable
internal fun PhoneSalesBody(
    look: SalesLook,
    state: PhoneSalesState,
    actions: PhoneSalesActions,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        SalesSearchField(state.searchQuery, actions::onSearch)
        CategoryChips(state.categories, state.selectedCategory, actions::onSelectCategory)
        val grid = ProductGridItemContent(
            state.products, state.cart, look.tileColors, look.borderStrength, look.borderOpacity, look.tileScheme,
            look.uppercaseNames, look.priceTextColor, compactTiles = false, actions.onProductClick, emptyMap(),
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(look.gridColumns),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(state.products.size) { index -> grid(this, index) }
        }
        CartBottomPanel(
            cart = state.cart,
            isExpanded = state.isCartExpanded,
            onToggleExpanded = actions.onToggleCart,
            onRemoveItem = actions.onRemoveItem,
            onGlobalDiscount = actions.onGlobalDiscount,
            globalDiscountPercent = state.globalDiscountPercent,
            subtotal = state.subtotal,
            total = state.total,
            fiscalTotal = state.fiscalTotal,
            onPaymentWithMethod = actions.onPay,
            onShowPaymentDialog = actions.onShowPaymentDialog,
            onItemClick = actions.onCartItemClick,
            canDiscount = state.canDiscountTotal,
            uiScale = look.uiScale,
            isSubmitting = state.isSubmitting,
            tableMode = state.tableMode,
            hasOpenOrders = state.openOrders.isNotEmpty(),
            openOrdersReadInFlight = state.openOrdersReadInFlight,
            onSendOrder = actions.onSendOrder,
            pendingNewSegment = state.pendingNewSegment,
            onNewSegment = actions.onNewSegment,
            segmentsEnabled = state.segmentsEnabled,
            buyer = state.buyer,
            buyerProblem = state.buyerProblem,
            onClearBuyer = actions.onClearBuyer,
            onEditBuyer = actions.onEditBuyer,
            restoredCartAt = state.restoredCartAt,
            onEmptyRestoredCart = actions.onEmptyRestoredCart,
            zeroVatGroups = state.zeroVatGroups,
        )
    }
}

/** The sales search field; scanner keys stay with the sale (see [salesTextField]). */
@Composable
internal fun SalesSearchField(query: String, onSearch: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onSearch,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).salesTextField(),
        placeholder = { Text("Pretraga artikala") },
        singleLine = true,
    )
}

/** "Sve" and one chip per category; the selected one is checked. */
@Composable
internal fun CategoryChips(categories: List<Category>, selected: Category?, onSelect: (Category?) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { FilterChip(selected = selected == null, onClick = { onSelect(null) }, label = { Text("Sve") }) }
        items(categories, key = { it.id }) { category ->
            FilterChip(selected = selected?.id == category.id, onClick = { onSelect(category) }, label = { Text(category.name) })
        }
    }
}
