/*
 * Renders one grid tile for the product at a given index, joining it with cart state before
 * drawing a ProductCard. The constructor captures the product list, cart and display settings.
 * invoke then derives the quantity, price override, tile color and tag for that product.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Product

class ProductGridItemContent(
    private val items: List<Product>,
    private val cart: List<CartItem>,
    private val tileColors: TileColors,
    private val borderStrength: Int,
    private val borderOpacity: Float,
    private val colorScheme: SettingsManager.TabletGridColorScheme,
    private val uppercaseNames: Boolean,
    private val priceTextColor: Int,
    private val compactTiles: Boolean,
    private val onProductClick: (Product) -> Unit,
    private val typeTags: Map<Int, String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val product = items[index]
        // The first cart line with this product's id supplies the price-modified flag and unit
        // price; later lines with the same id are ignored for these.
        val item = cart.find { it.product.id == product.id }
        // Quantity sums every cart line for the product, so lines of 2 and 3 give 5, and the sum
        // is cut to an Int by toInt.
        val quantity = cart.filter { it.product.id == product.id }.sumOf { it.quantity }.toInt()
        val isPriceModified = item?.isPriceModified ?: false
        val displayPrice = if (isPriceModified) item?.unitPrice else null
        val categoryId = product.categories?.firstOrNull()?.id
        val color = tileColors.productColor(categoryId)

        ProductCard(
            product = product,
            quantity = quantity,
            isModified = isPriceModified,
            displayPrice = displayPrice,
            onClick = { onProductClick(product) },
            borderStrength = borderStrength,
            borderOpacity = borderOpacity,
            colorScheme = colorScheme,
            uppercaseNames = uppercaseNames,
            color = color,
            priceTextColor = priceTextColor,
            compactTiles = compactTiles,
            tag = tagOf(typeTags, product),
        )
    }
}
