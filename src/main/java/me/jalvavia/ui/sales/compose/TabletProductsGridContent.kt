/*
 * Fills a lazy product grid with one TabletProductCard per product, in list order. For each card
 * it works out how many units of that product the cart already holds, picks a tile color from the
 * product's first category, and derives an optional type tag. All display settings are held at
 * construction and passed unchanged to every card. A click hands the card's own product to
 * onProductClick.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.CategoryType

/**
 * This is a function of LazyGridScope, so it can serve as the grid's content. The cart and
 * products are read as given and never modified.
 */
internal class TabletProductsGridContent(
    private val products: List<Product>,
    private val cart: List<CartItem>,
    private val tileColors: TileColors,
    private val borderStrength: Int,
    private val borderOpacity: Float,
    private val colorScheme: SettingsManager.TabletGridColorScheme,
    private val buttonScale: Float,
    private val textScale: Float,
    private val uppercaseNames: Boolean,
    private val priceTextColor: Int,
    private val textGrowth: Float,
    private val typeTags: Map<Int, CategoryType>?,
    private val badgeStrip: Boolean,
    private val onProductClick: (Product) -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
                    // Each item scans the whole cart. Lines sharing the product's id are summed,
                    // so two lines of 2 and 3 give 5, and a product not in the cart gets 0.
                    scope.items(products) { product ->
                        // Whole units of this product already in the cart
                        val qtyInCart = cart.filter { it.product.id == product.id }
                            .sumOf { it.quantity }.toInt()
                        // The tile color comes from the first category id, or null when there are
                        // no categories. The type tag stays null when typeTags is null; otherwise
                        // every category id is passed, or an empty list if there are none.
                        TabletProductCard(
                            product = product,
                            qtyInCart = qtyInCart,
                            onClick = { onProductClick(product) },
                            borderStrength = borderStrength,
                            borderOpacity = borderOpacity,
                            colorScheme = colorScheme,
                            buttonScale = buttonScale,
                            textScale = textScale,
                            uppercaseNames = uppercaseNames,
                            tileColor = tileColors.productColor(product.categories?.firstOrNull()?.id),
                            priceTextColor = priceTextColor,
                            textGrowth = textGrowth,
                            typeTag = typeTags?.let { map ->
                                resultTypeTag(product.categories.orEmpty().map { it.id }, map)
                            },
                            badgeStrip = badgeStrip
                        )
                    }
    }
}
