package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.isTabletScreen

/** Search, categories, the products (grid or list), the table's open orders and the cart panel of the phone sales screen. */
@Composable
internal fun PhoneSalesBody(
    look: SalesLook,
    state: PhoneSalesState,
    actions: PhoneSalesActions,
    modifier: Modifier = Modifier,
) {
    val onGroup = PhoneSalesCategoryClick(state, actions, LocalSoftwareKeyboardController.current, LocalFocusManager.current)
    LaunchedEffect(look.drawsLargeCategoryTiles) { logStandardLayout(state, look) }
    Column(modifier) {
        SalesSearchField(state.searchQuery, actions::onSearch, actions.onSearchSubmit)
        SalesCategories(look, state.categories, state.selectedCategory, state.searchQuery, state.products.size, actions::onSelectCategory, onGroup)
        val tags = salesTypeTags(look, state.categories, state.searchQuery)
        if (look.productsViewMode == SettingsManager.ProductsViewMode.LIST) {
            ProductRows(state.products, state.cart, look.uppercaseNames, actions.onProductClick, tags, Modifier.weight(1f))
        } else BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // On a tablet-sized screen the phone grid takes as many columns as its tiles fit.
            val tablet = isTabletScreen()
            val columns = phoneGridColumns(look.gridColumns, maxWidth.value, tablet)
            LaunchedEffect(columns) { logTabletPhoneLayout(tablet, state, look, columns, maxWidth.value.toInt()) }
            val grid = ProductGridItemContent(
                state.products, state.cart, look.tileColors, look.borderStrength, look.borderOpacity, look.tileScheme,
                look.uppercaseNames, look.priceTextColor, compactTiles = false, actions.onProductClick, tags,
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                contentPadding = PaddingValues(PHONE_GRID_SIDE_DP.dp),
                horizontalArrangement = Arrangement.spacedBy(PHONE_GRID_GAP_DP.dp),
                verticalArrangement = Arrangement.spacedBy(PHONE_GRID_GAP_DP.dp),
            ) {
                items(state.products.size) { index -> grid(this, index) }
            }
        }
        if (state.tableMode != null) OrdersPreviewPanel(state.openOrders, Modifier.padding(8.dp), look.uiScale)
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

/**
 * The sales search field; scanner keys stay with the sale (see [salesTextField]). Its submit, the
 * keyboard's search action or a scanner's Enter, hands the text to [onSubmit].
 */
@Composable
internal fun SalesSearchField(query: String, onSearch: (String) -> Unit, onSubmit: (String) -> Unit = {}) {
    OutlinedTextField(
        value = query,
        onValueChange = onSearch,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).salesTextField(),
        placeholder = { Text("Pretraga artikala") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSubmit(query) }),
    )
}

/** The categories: the groups panel in a groups mode, else the category menu. */
@Composable
internal fun SalesCategories(
    look: SalesLook,
    categories: List<Category>,
    selected: Category?,
    searchQuery: String,
    resultCount: Int,
    onSelect: (Category?) -> Unit,
    onGroup: (Category) -> Unit,
    decisions: TabletLayoutDecisions? = null,
) {
    if (!look.groupsMode) CategoryDropdown(categories, selected, onSelect) else SalesGroupsPanel(
        categories = categories,
        selectedCategory = selected,
        onCategorySelect = onGroup,
        rowsSetting = look.groupRows,
        tileColors = look.tileColors,
        searchQuery = searchQuery,
        resultCount = resultCount,
        scale = look.groupScale,
        flat = look.groupsFlat,
        fillRow = decisions != null,
        onSizedToNames = decisions?.let { GroupsReporter(it) },
        oneRowFirst = decisions != null,
        onOneRow = decisions?.let { GroupRowsReporter(look, it) },
        largeTiles = look.drawsLargeCategoryTiles,
        tileFrame = look.categoryTileFrame,
        onLargeTileColumns = decisions?.let { TileColumnsReporter(it) },
    )
}

/** The category menu's button: the chosen category, or all of them. */
@Composable
internal fun CategoryDropdown(categories: List<Category>, selected: Category?, onSelect: (Category?) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
        OutlinedButton(onClick = { expanded.value = true }) {
            Text(selected?.name ?: "Sve kategorije")
            Icon(AppIcons.expandMore, contentDescription = null, modifier = Modifier.size(20.dp))
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            CategoryDropdownContent(onSelect, selected, categories, expanded)
        }
    }
}

/** Tags by category id for the tiles of a search across all groups; none otherwise. */
internal fun salesTypeTags(look: SalesLook, categories: List<Category>, searchQuery: String): Map<Int, String> =
    if (look.groupsMode && searchQuery.isNotBlank()) categories.associate { it.id to groupTypeLabel(it.type) } else emptyMap()

/** The list view ("Prikaz artikala: Lista"): one row per product. */
@Composable
internal fun ProductRows(
    products: List<Product>,
    cart: List<CartItem>,
    uppercaseNames: Boolean,
    onProductClick: (Product) -> Unit,
    typeTags: Map<Int, String>,
    modifier: Modifier = Modifier,
) {
    val row = ProductListItemContent(products, cart, uppercaseNames, onProductClick, typeTags)
    LazyColumn(modifier.fillMaxWidth()) {
        items(
            products.size,
            key = ProductListKeyLambda(ProductKeySelector, products),
            contentType = ProductListContentTypeLambda(ProductListNoContentType, products),
        ) { index ->
            row(this, index)
            HorizontalDivider()
        }
    }
}
