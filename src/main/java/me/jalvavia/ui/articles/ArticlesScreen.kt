/*
 * Renders the article list screen. It collects the view model's state flows and derives from them
 * whether the header, the create FAB and the full-page failure are shown. It asks for another page
 * as the list nears its end, and it jumps back to the top when the query, the filters or the sort
 * change. Filter edits in the bottom sheet call the view model directly, so the sheet's primary
 * button only closes it. Product rows come from ProductListItem, which formats the price and VAT
 * and badges an exact SKU or barcode match. Small plain functions hold the layout rules: columns,
 * gutter, header visibility and the short-screen test.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import me.jalvavia.R
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.article.ProductResponse
import me.jalvavia.data.model.article.ProductType
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.AtlasCreateFab
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.ListScreenTopAppBar
import me.jalvavia.ui.common.NeutralTag
import me.jalvavia.ui.common.NetworkErrorDialog
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.ui.common.PickerField
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.SheetHeader
import me.jalvavia.ui.common.TypeTag
import me.jalvavia.ui.common.WebTone
import me.jalvavia.ui.common.AtlasPageMaxWidth
import me.jalvavia.ui.common.chipRowScrollBar
import me.jalvavia.ui.common.dismissKeyboardOnTapOutside
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.common.rememberFabExpanded
import me.jalvavia.ui.common.rememberKeyboardOpen
import me.jalvavia.ui.settings.ChoiceSheet
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.NameOrder
import me.jalvavia.util.countMe

// Articles list screen: top bar, filter chips, sort menu, product list and create FAB.

// Two page-width cards plus the 8 dp gap between them.
val ArticleGridMaxWidth: Dp = AtlasPageMaxWidth * 2 + 8.dp

// 56 dp FAB + 16 dp margin + 24 dp, so the last row clears the FAB.
val ArticleListBottomPadding: Dp = 56.dp + 16.dp + 24.dp

// Accent colour per product type.
@Composable
fun productTypeAccent(type: ProductType): Color = when (type) {
    // Only GOOD follows the theme's primary colour, while SERVICE and INGREDIENT use fixed WebTone
    // text colours. The function is @Composable because it reads MaterialTheme.colorScheme.
    ProductType.GOOD -> MaterialTheme.colorScheme.primary
    ProductType.SERVICE -> WebTone.GREEN.text
    ProductType.INGREDIENT -> WebTone.PURPLE.text
}

/**
 * Passes the count and three word forms to countMe, which picks the form that fits n. The result
 * labels the "Sve" chip and the filter sheet's button.
 */
internal fun articlesCount(n: Int): String = countMe(
    n,
    "artikal",
    "artikla",
    "artikala"
)

// Two columns from 560 dp of width.
fun articleColumns(width: Dp): Int = if (width >= 560.dp) 2 else 1

// Side gutter that centers the grid, at least 16 dp.
fun articlePageGutter(width: Dp): Dp =
    maxOf(16.dp, (width - ArticleGridMaxWidth) / 2)

// List padding; the bottom leaves room for the FAB.
fun articleListContentPadding(): PaddingValues =
    PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = ArticleListBottomPadding)

/**
 * Root of the screen: wires the view model's flows into the Scaffold, the filter sheet and the
 * error dialog, and turns list scroll position into paging and FAB state.
 */
@Composable
fun ArticlesScreen(
    viewModel: ArticlesViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToCreate: () -> Unit,
    onNavigateToEdit: (Int) -> Unit,
    onNavigateToCategories: () -> Unit,
) {
    // Each flow is kept both as its State holder and as a delegated value. The holders go to
    // BoxContent, which can read them itself. The values serve the top bar, the sheet and the
    // dialog here.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val searchQueryState = viewModel.searchQuery.collectAsState()
    val searchQuery by searchQueryState
    val selectedCategoryState = viewModel.selectedCategory.collectAsState()
    val selectedCategory by selectedCategoryState
    val selectedProductTypeState = viewModel.selectedProductType.collectAsState()
    val selectedProductType by selectedProductTypeState
    val sortState = viewModel.sort.collectAsState()
    val sort by sortState
    // Plain remember, not rememberSaveable, so an open filter sheet is closed again after a
    // configuration change recreates the screen.
    var showFilterSheet by remember { mutableStateOf(false) }
    val isTablet = isTabletScreen()
    // Any category pick other than All counts as active, including None ("Bez kategorije"), and so
    // does any product type.
    val filtersOn = selectedCategory != CategoryPick.All || selectedProductType != null
    // Full-page failure only while no products are loaded; otherwise the error
    // is shown in a dialog over the list.
    val loadFailed = uiState.products.isEmpty() && !uiState.isLoading && uiState.error != null

    // One list state drives the near-end check, the scroll reset and the FAB's expanded state.
    val listState = rememberLazyListState()
    // Example: a height of 420 dp is short (below 480), so the FAB stays collapsed and the header
    // can hide.
    val shortScreen = articlesShortScreen(LocalConfiguration.current.screenHeightDp)
    val keyboardOpen = rememberKeyboardOpen()
    val fabExpanded = listState.rememberFabExpanded()
    // The FAB's expanded flag is passed as "scrolled up". Example: on a short screen, scrolled
    // down, with no keyboard and products loaded, all four inputs are false and the header is
    // hidden.
    val headerShown = articlesHeaderShown(shortScreen, fabExpanded, keyboardOpen, uiState.products.isEmpty())
    // Derived "near the end" predicate — recomposes only when its boolean flips.
    val nearEnd by remember {
        derivedStateOf {
            val layout = listState.layoutInfo
            // With no visible items the index falls back to 0.
            val lastIndex = layout.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Example: with 40 items and the last visible index at 34, 34 >= 40 - 6 holds, so
            // nearEnd is true. An empty list is never near its end.
            layout.totalItemsCount > 0 && lastIndex >= layout.totalItemsCount - 6
        }
    }
    // Keying on the product count and hasMore restarts the effect after each page arrives. If the
    // list is still within six items of its end, another page is requested even though nearEnd
    // stayed true.
    LaunchedEffect(nearEnd, uiState.products.size, uiState.hasMore) {
        if (nearEnd && uiState.hasMore && !uiState.isLoading) viewModel.loadMore()
    }

    // Scroll back to the top when the query, filters or sort change. The last
    // shown key is saved, so a rotation does not count as a change.
    val listQuery = "$searchQuery|$selectedCategory|$selectedProductType|$sort"
    // Starts as null, so the first run only records the key and does not scroll. Because it is
    // saved, after a rotation the key equals the stored one and no scroll happens.
    var shownQuery by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(listQuery) {
        // Example: switching the type from null to SERVICE changes the key, so the list jumps to
        // item 0 before the new key is stored.
        if (shownQuery != null && shownQuery != listQuery) listState.scrollToItem(0)
        shownQuery = listQuery
    }

    Scaffold(
        modifier = Modifier.dismissKeyboardOnTapOutside(),
        topBar = {
            ListScreenTopAppBar(stringResource(R.string.articles_title), onNavigateBack) {
                // Only navigates away; categories are edited outside this screen.
                TextButton(onClick = onNavigateToCategories) { Text("Kategorije") }
                TextButton(onClick = { showFilterSheet = true }) {
                    // The dot marks that a type or category filter is set.
                    Text(if (filtersOn) "Filteri •" else "Filteri")
                }
            }
        },
        floatingActionButton = {
            if (!keyboardOpen && !loadFailed && (!isTablet || !showFilterSheet)) {
                // The FAB is hidden while the keyboard is open and during a full-page failure. On
                // tablets it is also hidden while the filter sheet is open. On short screens it
                // always stays collapsed.
                AtlasCreateFab(
                    label = "Novi artikal",
                    expanded = fabExpanded && !shortScreen,
                    onClick = onNavigateToCreate,
                )
            }
        },
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Header (search, chips, count and sort), skeleton, failure, empty state or the list.
            BoxContent(
                shortScreen, headerShown, loadFailed, filtersOn, onNavigateToCreate, searchQueryState, viewModel,
                uiStateHolder, selectedCategoryState, selectedProductTypeState, sortState, listState, onNavigateToEdit,
            )
        }
    }

    // The sheet receives loadFailed so its button does not offer a count from a load that failed.
    if (showFilterSheet) {
        ArticlesFilterSheet(
            categories = uiState.categories,
            pick = selectedCategory,
            type = selectedProductType,
            total = uiState.totalItems,
            loading = uiState.isLoading,
            failed = loadFailed,
            onCategory = { viewModel.selectCategory(it) },
            onType = { viewModel.selectProductType(it) },
            onClear = { viewModel.selectCategory(CategoryPick.All); viewModel.selectProductType(null) },
            onDismiss = { showFilterSheet = false },
        )
    }

    // Errors while products are on screen surface in a dialog.
    uiState.error.takeIf { uiState.products.isNotEmpty() }?.let { message ->
        NetworkErrorDialog(
            message = message,
            retryable = uiState.isErrorRetryable,
            onDismiss = { viewModel.clearError() },
            onRetry = { viewModel.retryLastAction() },
        )
    }
}

// Chip rail of the article list: the "all" chip when nothing is filtered,
// removable chips for the active type and category, then the other categories.
@Composable
internal fun FilterChipsRow(
    categories: List<Category>,
    selectedCategory: CategoryPick,
    selectedType: ProductType?,
    total: Int,
    loading: Boolean,
    onCategory: (CategoryPick) -> Unit,
    onClearType: () -> Unit,
) {
    // This state is shared by the LazyRow and the chipRowScrollBar modifier, so the bar tracks the
    // chips' scroll.
    val chipListState = rememberLazyListState()
    // Sorted by name with NameOrder, and recomputed only when a different categories list is
    // passed.
    val sorted = remember(categories) {
        categories.sortedWith(NameOrder.by { it.name })
    }
    // The "all" chip appears only when neither filter is set. Once one is set, its removable chip
    // takes the first place instead.
    val showAll = selectedCategory == CategoryPick.All && selectedType == null
    // The picked category already has its own chip, so it is left out of the rest.
    val rest = sorted.filterNot { (selectedCategory as? CategoryPick.One)?.id == it.id }
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .chipRowScrollBar(chipListState, 16.dp, 8.dp)
            .padding(bottom = 8.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        state = chipListState,
    ) {
        // The "all" chip is always ON and its click does nothing. While loading, the count is left
        // out of the label; otherwise it reads, for example, "Sve · " followed by
        // articlesCount(12).
        if (showAll) {
            item(key = "all") {
                ListChip(
                    label = if (loading) "Sve" else "Sve · ${articlesCount(total)}",
                    style = ChipStyle.ON,
                    onClick = {},
                )
            }
        }
        // Tapping the type chip clears only the type and leaves the category as it is.
        if (selectedType != null) {
            item(key = "type") {
                ListChip(
                    label = selectedType.displayName,
                    style = ChipStyle.ON,
                    removable = true,
                    onClick = onClearType,
                )
            }
        }
        when (selectedCategory) {
            // Both the None and the One chip remove their filter by resetting the pick to All.
            CategoryPick.None -> item(key = "none") {
                ListChip(
                    label = "Bez kategorije",
                    style = ChipStyle.ON,
                    removable = true,
                    onClick = { onCategory(CategoryPick.All) },
                )
            }
            is CategoryPick.One -> {
                // Looks the name up in the unsorted list by id. If the id is not among the loaded
                // categories, the chip reads "Kategorija".
                val name = categories.firstOrNull { it.id == selectedCategory.id }?.name
                    ?: "Kategorija"
                item(key = "cat") {
                    ListChip(
                        label = name,
                        style = ChipStyle.ON,
                        removable = true,
                        onClick = { onCategory(CategoryPick.All) },
                    )
                }
            }
            CategoryPick.All -> Unit
        }
        // Lazy list keys must be unique, so duplicate category ids would fail here. Integer ids
        // cannot equal the string keys "all", "type", "none" and "cat".
        items(rest, key = { it.id }) { category ->
            ListChip(
                label = category.name,
                style = ChipStyle.OFF,
                onClick = { onCategory(CategoryPick.One(category.id)) },
            )
        }
    }
}

// One chip of the article list: accent fill when ON, outlined surface when OFF.
// A removable chip shows a trailing close icon.
@Composable
internal fun ListChip(
    label: String,
    style: ChipStyle,
    removable: Boolean = false,
    onClick: () -> Unit,
) {
    // Sets the colours and border for the chip's ON or OFF state and adds a close icon when the
    // chip is removable.
    val colorScheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(50)
    // ON chips take the container and content colours of the themed primary button.
    val colors = themedPrimaryButtonColors()
    val (background, foreground) = when (style) {
        ChipStyle.ON -> colors.containerColor to colors.contentColor
        ChipStyle.OFF -> colorScheme.surface to colorScheme.onSurface
    }
    Row(
        modifier = Modifier
            .height(34.dp)
            .clip(shape)
            .background(background)
            .then(
                when (style) {
                    // Only OFF chips get the field border, since ON chips already stand out by
                    // their fill.
                    ChipStyle.OFF -> Modifier.border(1.dp, AtlasFormColors.fieldBorder, shape)
                    ChipStyle.ON -> Modifier
                }
            )
            .clickable(onClick = onClick)
            .padding(start = 14.dp, end = if (removable) 10.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Kept to one line so every chip keeps the fixed 34 dp height.
        Text(
            text = label,
            color = foreground,
            fontSize = 14.sp,
            fontWeight = if (style == ChipStyle.OFF) FontWeight.Normal else FontWeight.Medium,
            maxLines = 1,
        )
        if (removable) {
            // The icon's description includes the label, so each removable chip is announced
            // separately.
            Icon(
                imageVector = AppIcons.close,
                contentDescription = "Ukloni filter $label",
                modifier = Modifier.size(16.dp),
                tint = foreground,
            )
        }
    }
}

// Sort chip showing the current order; opens a choice sheet with all orders.
@Composable
internal fun SortMenu(
    sort: ArticleSort,
    onSort: (ArticleSort) -> Unit,
) {
    // Local state holds whether the sheet is open. It is reset only by the sheet's onDismiss.
    var open by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .padding(start = 0.dp, top = 2.dp, end = 8.dp, bottom = 2.dp)
            .heightIn(min = 30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, AtlasFormColors.fieldBorder, RoundedCornerShape(8.dp))
            .clickable(onClickLabel = "Sortiranje") { open = true }
            .padding(start = 10.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = sort.label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
        )
        Icon(
            imageVector = AppIcons.expandMore,
            contentDescription = "Sortiranje",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    if (open) {
        // Offers every ArticleSort entry, in declaration order, each paired with its label. The
        // chosen entry goes straight to onSort.
        ChoiceSheet(
            title = "Sortiranje",
            options = ArticleSort.entries.map { it to it.label },
            selected = sort,
            onSelect = onSort,
            onDismiss = { open = false },
        )
    }
}

// Green badge shown after a SKU or barcode that equals the search query.
@Composable
fun ExactMatchBadge() {
    // Fixed green fill with a white check, independent of the colour scheme.
    Surface(
        modifier = Modifier.size(18.dp),
        shape = MaterialTheme.shapes.small,
        color = Color(0xFF22C55E),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("✓", color = Color.White, fontSize = 12.sp)
        }
    }
}

/**
 * One product card: name and price with unit, an optional SKU and barcode line, and tags for type,
 * VAT and categories. Tapping the card calls onClick.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProductListItem(
    product: ProductResponse,
    onClick: () -> Unit,
    searchQuery: String = "",
    modifier: Modifier = Modifier,
) {
    // Shortened here because the scheme is read many times below.
    val c = MaterialTheme.colorScheme
    // A SKU or barcode equal to the trimmed, case-insensitive query gets a badge.
    val q = searchQuery.trim().lowercase()
    // Example: the query " AB-12 " becomes "ab-12" and matches the SKU "Ab-12". A null SKU
    // compares as null and never matches.
    val skuMatch = q.isNotEmpty() && product.sku?.lowercase() == q
    val barcodeMatch = q.isNotEmpty() && product.barcode?.lowercase() == q
    // An unparsable price is shown as zero.
    val price = product.getDisplayPrice().toBigDecimalOrNull() ?: BigDecimal.ZERO

    // The whole card is one click target; the clip comes before the background and the click so
    // both follow the rounded shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Title row: name on the left, price and measure unit on the right.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The name takes the width the price does not need and ellipsizes after two lines, so
            // the price stays visible.
            Text(
                text = product.name,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A zero price is dimmed.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                // Example: a display price of "abc" parses to zero, so "0" is formatted and drawn
                // in onSurfaceVariant.
                Text(
                    text = CurrencyFormatter.format(price),
                    color = if (price.signum() == 0) c.onSurfaceVariant else c.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // The unit follows the price directly, as in "/kom" after the amount.
                Text(
                    text = " /${product.getMeasureUnitSymbol()}",
                    color = c.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }

        // The code line appears only when at least one of SKU or barcode has text.
        if (!product.sku.isNullOrBlank() || !product.barcode.isNullOrBlank()) {
            // SKU, then the barcode with its icon.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Blank values are skipped. Such a value cannot match anyway, because the trimmed
                // query is non-empty whenever a match counts.
                product.sku?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = c.onSurfaceVariant, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    if (skuMatch) ExactMatchBadge()
                }
                product.barcode?.takeIf { it.isNotBlank() }?.let {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(
                            imageVector = AppIcons.barcode,
                            contentDescription = "Barkod",
                            modifier = Modifier.size(14.dp),
                            tint = c.onSurfaceVariant,
                        )
                        Text(it, color = c.onSurfaceVariant, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                    // The badge sits outside the inner icon-and-text row, so it follows the
                    // barcode with the outer 10 dp gap.
                    if (barcodeMatch) ExactMatchBadge()
                }
            }
        }
        // Tags: product type, VAT rate, then the categories.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The type tag carries the same accent colour used by the filter sheet's type options.
            TypeTag(product.type.displayName, productTypeAccent(product.type))
            // Example: "21.00" becomes "PDV 21%", and "12.50" becomes "PDV 12,5%".
            NeutralTag("PDV ${formatVat(product.getVatPercentage())}%")
            // A product without categories shows only the type and VAT tags.
            product.categories?.forEach { NeutralTag(it.name) }
        }
    }
}

// VAT rate without trailing zeros and with a decimal comma ("12.50" -> "12,5");
// input that is not a number is returned unchanged.
fun formatVat(raw: String): String =
    raw.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString()?.replace('.', ',') ?: raw

// "Filteri" sheet. The primary button shows how many articles match and closes the sheet;
// the category field opens the category picker on top of it.
@Composable
private fun ArticlesFilterSheet(
    categories: List<Category>,
    pick: CategoryPick,
    type: ProductType?,
    total: Int,
    loading: Boolean,
    failed: Boolean,
    onCategory: (CategoryPick) -> Unit,
    onType: (ProductType?) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Opens the category picker over this sheet. Like the sheet itself, it is not kept across
    // recreation.
    var pickingCategory by remember { mutableStateOf(false) }
    // Uses the same rule as the screen's filtersOn, so "Poništi" appears exactly when the top bar
    // shows the dot.
    val anyOn = pick != CategoryPick.All || type != null

    // Dismissing the sheet keeps the filters, because each choice was already sent to the view
    // model.
    AtlasBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SheetHeader(
                title = "Filteri",
                actions = {
                    if (anyOn) {
                        // Resets the category to All and the type to null in one tap.
                        TextButton(onClick = onClear) { Text("Poništi") }
                    }
                },
            )

            // Product type — a row of the shared option selector.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FieldLabel("Tip proizvoda")
                // The null option stands for "all types", so choosing "Sve" clears the type
                // filter.
                OptionSelector(
                    options = listOf(
                        OptionItem(null, "Sve"),
                        OptionItem(ProductType.GOOD, "Roba", accent = productTypeAccent(ProductType.GOOD)),
                        OptionItem(ProductType.SERVICE, "Usluga", accent = productTypeAccent(ProductType.SERVICE)),
                        OptionItem(ProductType.INGREDIENT, "Sastojak", accent = productTypeAccent(ProductType.INGREDIENT)),
                    ),
                    selected = type,
                    onSelect = onType,
                    height = 42.dp,
                )
            }

            // Category row — the shared picker.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FieldLabel("Kategorija")
                // A null value shows the placeholder "Sve kategorije". A category id that is not
                // loaded falls back to "Kategorija".
                PickerField(
                    value = when (pick) {
                        CategoryPick.All -> null
                        CategoryPick.None -> "Bez kategorije"
                        is CategoryPick.One ->
                            categories.firstOrNull { it.id == pick.id }?.name ?: "Kategorija"
                    },
                    placeholder = "Sve kategorije",
                    onClick = { pickingCategory = true },
                    trailingIcon = AppIcons.expandMore,
                )
            }

            Spacer(Modifier.height(6.dp))
            // The label shows "Učitavanje…" while loading. After a failed load it offers a generic
            // "Prikaži artikle"; otherwise it shows the match count.
            PrimaryActionButton(
                label = when {
                    loading -> "Učitavanje…"
                    failed -> "Prikaži artikle"
                    else -> "Prikaži ${articlesCount(total)}"
                },
                onClick = onDismiss, // filters already applied; just close
            )
        }
    }

    // Choosing a category closes only the picker. The filter sheet stays open so more filters can
    // be changed.
    if (pickingCategory) {
        CategoryPickerSheet(
            categories = categories,
            selected = pick,
            onSelect = { onCategory(it); pickingCategory = false },
            onDismiss = { pickingCategory = false },
            filterMode = true,
        )
    }
}

// On short screens the header is shown only while scrolled up, typing, or with an empty list.
fun articlesHeaderShown(
    shortScreen: Boolean,
    scrolledUp: Boolean,
    keyboardOpen: Boolean,
    listEmpty: Boolean,
): Boolean = !shortScreen || scrolledUp || keyboardOpen || listEmpty

// Screens less than 480 dp tall.
fun articlesShortScreen(screenHeightDp: Int): Boolean = screenHeightDp < 480
