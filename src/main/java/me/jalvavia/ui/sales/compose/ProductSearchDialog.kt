package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category

/** Portrait cart mode's full-screen product picker: search, categories and the product tiles. */
@Composable
fun ProductSearchDialog(
    products: List<Product>,
    cartItems: List<CartItem>,
    categories: List<Category>,
    selectedCategory: Category?,
    onCategorySelected: (Category?) -> Unit,
    onAddToCart: (Product) -> Unit,
    onDismiss: () -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    tileScheme: SettingsManager.TabletGridColorScheme,
    uppercaseNames: Boolean,
    globalProductColor: SettingsManager.ProductItemColor,
    priceTextColor: Int,
    portraitProductsViewMode: SettingsManager.PortraitCartProductsViewMode,
) {
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                SalesSearchField(searchQuery, onSearchQueryChange)
                CategoryDropdown(categories, selectedCategory, onCategorySelected)
                val grid = ProductGridItemContent(
                    products, cartItems, TileColors(globalProductColor), 1, 0.5f, tileScheme,
                    uppercaseNames, priceTextColor, compactTiles = true, onAddToCart, emptyMap(),
                )
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (portraitProductsViewMode == SettingsManager.PortraitCartProductsViewMode.GRID) 3 else 1),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(products.size) { index -> grid(this, index) }
                }
                TextButton(onClick = onDismiss) { Text("Zatvori") }
            }
        }
    }
}
