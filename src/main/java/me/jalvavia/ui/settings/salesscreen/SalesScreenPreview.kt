/*
 * Draws a shrunken copy of the sales screen for a settings editor, filled with the session's real
 * catalog. rememberPreviewCatalog turns the session-scoped cached snapshot, or a load on the IO
 * dispatcher, into a Loading, Ready or Failed state. SalesScreenPreview derives a scale from the
 * device screen and the slot's constraints and hands its content to Miniature, which shrinks it by
 * lowering the density and, unless interactive, hides semantics and eats pointer input.
 * PreviewScreen keeps its own category and search state, filters products, builds a sample cart
 * and picks the tablet or phone layout from the look.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.sales.CartCalculator
import me.jalvavia.data.sync.SalesCatalogMemory
import me.jalvavia.data.sync.SalesCatalogService
import me.jalvavia.ui.common.FullScreenDialogFrame
import me.jalvavia.ui.sales.compose.InvoiceUiState
import me.jalvavia.ui.sales.compose.PhoneSalesActions
import me.jalvavia.ui.sales.compose.PhoneSalesBody
import me.jalvavia.ui.sales.compose.PhoneSalesState
import me.jalvavia.ui.sales.compose.PhoneSalesTopBar
import me.jalvavia.ui.sales.compose.SalesLook
import me.jalvavia.ui.sales.compose.SalesMode
import me.jalvavia.ui.sales.compose.TabletSalesActions
import me.jalvavia.ui.sales.compose.TabletSalesLayout
import me.jalvavia.ui.sales.compose.TabletSalesState
import me.jalvavia.ui.sales.compose.catalogCategoryOrder
import me.jalvavia.ui.sales.compose.openingGroup
import me.jalvavia.ui.sales.compose.productMatchesSalesSearch
import me.jalvavia.util.log.FileLogger

/**
 * Loads the catalog for the preview: the cached snapshot for the current
 * session if there is one, otherwise a fresh load off the main thread.
 */
@Composable
fun rememberPreviewCatalog(): State<PreviewCatalogState> =
    produceState<PreviewCatalogState>(PreviewCatalogState.Loading) {
        val app = JalvaViaApplication.instance
        val session = app.sessionManager
        // The key combines schema, terminal and user, so a cached snapshot from another session is
        // not reused.
        val key = SalesCatalogMemory.scopeKey(session.getSchemaName(), session.getTerminalId(), session.getUserId())
        // With no cached snapshot the block falls through to a fresh load on the IO dispatcher,
        // keeping the main thread free.
        val snapshot = app.salesCatalogService.cachedSnapshot(key, null) ?: run {
            val result = withContext(Dispatchers.IO) { app.salesCatalogService.loadInitial(scope = key) }
            when (result) {
                is SalesCatalogService.CatalogResult.Success -> result.snapshot
                is SalesCatalogService.CatalogResult.Error -> {
                    FileLogger.w(
                        "SalesScreenEditor",
                        "[editor] preview without articles \u2014 catalog failed to load: " + result.message,
                    )
                    // Publishing Failed and returning leaves the producer here, so neither the
                    // success log nor the Ready state below is reached.
                    value = PreviewCatalogState.Failed(result.message)
                    return@produceState
                }
            }
        }
        FileLogger.i(
            "SalesScreenEditor",
            "[editor] preview catalog from ${snapshot.source}: ${snapshot.products.size} articles, " +
                "${snapshot.categories.size} categories",
        )
        // Categories are sorted with catalogCategoryOrder, while products keep their snapshot
        // order.
        value = PreviewCatalogState.Ready(
            PreviewCatalog(snapshot.categories.sortedWith(catalogCategoryOrder), snapshot.products),
        )
    }

/**
 * Takes at most the first three products, with quantity 2 for the first and 1 for the rest. For
 * products A, B, C and D it gives A×2, B×1, C×1, and a null or empty catalog gives an empty cart.
 */
fun sampleCart(catalog: PreviewCatalog?): List<CartItem> {
    val products = catalog?.products.orEmpty().take(3)
    return products.mapIndexed { index, product ->
        CartItem(
            product = product,
            quantity = if (index == 0) 2.0 else 1.0,
        )
    }
}

/**
 * Fills the slot it is given: the screen is scaled down so that it fits the
 * available size.
 */
@Composable
fun SalesScreenPreview(
    look: SalesLook,
    catalogState: PreviewCatalogState,
    showSampleCart: Boolean,
    modifier: Modifier = Modifier,
    showAddWindow: Boolean = false,
    interactive: Boolean = false,
    onTileNameFit: ((String, Boolean) -> Unit)? = null,
) {
    // The miniature is laid out at the device's real screen size in dp, so the preview matches the
    // live screen's proportions.
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp
    val screenHeightDp = configuration.screenHeightDp
    // Only a Ready state yields a catalog, so Loading and Failed previews show no products.
    val catalog = (catalogState as? PreviewCatalogState.Ready)?.catalog

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // Taking the smaller ratio makes both sides fit. A 200×300 dp slot and a 400×800 dp screen
        // give min(0.5, 0.375) = 0.375, so the miniature is 150×300 dp.
        val scale = min(
            maxWidth.value / screenWidthDp,
            maxHeight.value / screenHeightDp,
        )

        Miniature(
            widthDp = screenWidthDp,
            heightDp = screenHeightDp,
            scale = scale,
            interactive = interactive,
        ) {
            SalesScreenPreviewContent(
                look = look,
                catalog = catalog,
                showSampleCart = showSampleCart,
                showAddWindow = showAddWindow,
                catalogState = catalogState,
                onTileNameFit = onTileNameFit,
            )
        }
    }
}

/**
 * The sales screen at full size, filled from [catalog].
 */
@Composable
internal fun PreviewScreen(
    look: SalesLook,
    catalog: PreviewCatalog?,
    showSampleCart: Boolean,
    showAddWindow: Boolean,
) {
    val categories = catalog?.categories.orEmpty()

    // Changing groups mode, the flat flag, the layout or the categories rebuilds this state.
    // Selection then resets to the opening group, or to null when groups mode is off.
    val groupState = remember(look.groupsMode, look.groupsFlat, look.tabletLayout, categories) {
        mutableStateOf(if (look.groupsMode) openingGroup(categories, look.groupsFlat) else null)
    }
    var selectedCategory by groupState
    // The search text resets to empty whenever the mode, layout or catalog changes.
    val queryState = remember(look.groupsMode, look.tabletLayout, catalog) { mutableStateOf("") }
    var query by queryState

    // A non-blank query wins over the category and searches all products. Otherwise a product must
    // list a category with the selected id. Products whose categories are null never match a
    // selection.
    val products = catalog?.products.orEmpty().let { all ->
        when {
            query.isNotBlank() -> all.filter { product -> productMatchesSalesSearch(product, query) }
            selectedCategory != null -> all.filter { product ->
                product.categories?.any {
                    // The delegated property is copied to a local so it can be null-checked and
                    // smart-cast.
                    val group = selectedCategory
                    group != null && it.id == group.id
                } == true
            }
            else -> all
        }
    }
    // Remembered per state holder, so the callbacks keep their identity
    // across recompositions.
    val onCategory = remember(groupState) { { category: Category? -> selectedCategory = category } }
    val onQuery = remember(queryState) { { value: String -> query = value } }
    // Subtotal and total come from the sample cart, so both are zero when the sample cart is off.
    val cart = if (showSampleCart) sampleCart(catalog) else emptyList()
    val subtotal = CartCalculator.subtotal(cart)
    val total = CartCalculator.fiscalTotal(cart, 0.0)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (look.tabletLayout) {
            // A null company name falls back to the fixed label passed below.
            val companyName = JalvaViaApplication.instance.sessionManager.getCompanyName()
            // Discount is subtotal minus total, floored at zero. A subtotal of 10 with a total of
            // 12 shows a discount of 0, not -2.
            TabletSalesLayout(
                look = look,
                state = TabletSalesState(
                    companyName = companyName ?: "Korisnik",
                    categories = categories,
                    selectedCategory = selectedCategory,
                    products = products,
                    cart = cart,
                    searchQuery = query,
                    subtotal = subtotal,
                    discount = subtotal.subtract(total).max(java.math.BigDecimal.ZERO),
                    total = total,
                    uiState = InvoiceUiState.Success,
                ),
                actions = TabletSalesActions(
                    onSearchQueryChange = onQuery,
                    onCategorySelect = onCategory,
                ),
            )
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val state = PhoneSalesState(
                    categories = categories,
                    selectedCategory = selectedCategory,
                    products = products,
                    cart = cart,
                    searchQuery = query,
                    subtotal = subtotal,
                    total = total,
                )
                val actions = PhoneSalesActions(
                    onSearchQueryChange = onQuery,
                    onCategorySelect = onCategory,
                )
                // Zero insets stop the top bar from padding for system bars, which the miniature
                // does not have.
                PhoneSalesTopBar(look = look, state = state, actions = actions, windowInsets = WindowInsets(0, 0, 0, 0))
                // Weight 1 lets the body take all the height left under the top bar.
                PhoneSalesBody(look = look, state = state, actions = actions, modifier = Modifier.weight(1f))
            }

            // The add window is drawn over the phone layout.
            if (showAddWindow && look.mode == SalesMode.CART_ALWAYS) {
                // The add window is shown only when requested and the mode is CART_ALWAYS. In
                // every other mode showAddWindow has no effect.
                FullScreenDialogFrame {
                    PreviewAddWindow(
                        products = products,
                        cart = cart,
                        categories = categories,
                        onCategorySelect = onCategory,
                        onSearchQueryChange = onQuery,
                        look = look,
                        selectedCategory = selectedCategory,
                        query = query,
                    )
                }
            }
        }
    }
}

/**
 * Draws [content] laid out at [widthDp] x [heightDp] dp and shrunk by [scale].
 *
 * The shrinking is done through the density rather than the layout, so the
 * content keeps its proportions. Unless [interactive], the miniature hides its
 * semantics and swallows pointer input.
 */
@Composable
private fun Miniature(
    widthDp: Int,
    heightDp: Int,
    scale: Float,
    interactive: Boolean,
    content: @Composable () -> Unit,
) {
    // The outer density is captured before it is overridden, since the scaled density is derived
    // from it.
    val density = LocalDensity.current

    // The outer box occupies the scaled size in the caller's dp. Rounded clipping and the
    // background frame the shrunken screen.
    Box(
        modifier = Modifier
            .size((widthDp * scale).dp, (heightDp * scale).dp)
            .clip(RoundedCornerShape(6.dp))
            .clipToBounds()
            .background(MaterialTheme.colorScheme.background)
            .then(if (!interactive) Modifier.clearAndSetSemantics {} else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // Multiplying density by scale makes each dp of content cover fewer pixels, e.g. 2.5 ×
        // 0.375 = 0.9375. Text in sp shrinks by the same factor because sp is also converted
        // through density, while the font scale stays unchanged.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = density.density * scale,
                fontScale = density.fontScale,
            ),
        ) {
            // requiredSize ignores the outer box's smaller constraints and lays the content out at
            // the full screen size in dp. Under the scaled density this matches the outer box's
            // pixel size.
            Box(modifier = Modifier.requiredSize(width = widthDp.dp, height = heightDp.dp)) {
                content()
            }
        }

        // The overlay is declared after the content, so it sits on top of it and covers the whole
        // miniature through matchParentSize.
        if (!interactive) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        // Swallows every pointer event so the miniature cannot be operated.
                        awaitPointerEventScope {
                            // The loop ends only when the pointer-input coroutine is cancelled,
                            // along with the modifier.
                            while (true) {
                                // Each change is consumed in the Initial pass, so it is already
                                // marked consumed before handlers in later passes see it.
                                awaitPointerEvent(PointerEventPass.Initial)
                                    .changes
                                    .forEach { it.consume() }
                            }
                        }
                    },
            )
        }
    }
}
