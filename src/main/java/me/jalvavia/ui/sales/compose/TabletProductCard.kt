package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.Product

/** One product tile of the tablet grid; drawn like the phone tile, with the tablet's scales. */
@Composable
fun TabletProductCard(
    product: Product,
    qtyInCart: Int,
    onClick: () -> Unit,
    borderStrength: Int,
    borderOpacity: Float,
    colorScheme: SettingsManager.TabletGridColorScheme,
    buttonScale: Float,
    textScale: Float,
    uppercaseNames: Boolean,
    tileColor: SettingsManager.ProductItemColor,
    priceTextColor: Int,
    textGrowth: Float,
    typeTag: String?,
    badgeStrip: Boolean,
) {
    // The tile's texts grow by the tablet's text scale (and growth); its sizes in dp stay.
    val density = LocalDensity.current
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * textScale * textGrowth)) {
        ProductCard(
            product = product,
            quantity = qtyInCart,
            isModified = false,
            displayPrice = null,
            onClick = onClick,
            borderStrength = borderStrength,
            borderOpacity = borderOpacity,
            colorScheme = colorScheme,
            uppercaseNames = uppercaseNames,
            color = tileColor,
            priceTextColor = priceTextColor,
            compactTiles = buttonScale < 1f,
            tag = typeTag,
            badgeStrip = badgeStrip,
        )
    }
}
