package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.Product
import me.jalvavia.util.CurrencyFormatter

/** The tag shown on a product tile: the first tag of one of its categories, or none. */
internal fun tagOf(typeTags: Map<Int, String>, product: Product): String? =
    product.categories?.firstNotNullOfOrNull { typeTags[it.id] }

/**
 * One product tile of the phone grid: name, price (the cart's changed price when [isModified]) and
 * the quantity already in the cart, over the tile's corner or, with [badgeStrip], on a strip of its
 * own above the name.
 */
@Composable
fun ProductCard(
    product: Product,
    quantity: Int,
    isModified: Boolean,
    displayPrice: BigDecimal?,
    onClick: () -> Unit,
    borderStrength: Int,
    borderOpacity: Float,
    colorScheme: SettingsManager.TabletGridColorScheme,
    uppercaseNames: Boolean,
    color: SettingsManager.ProductItemColor,
    priceTextColor: Int,
    compactTiles: Boolean,
    tag: String?,
    badgeStrip: Boolean = false,
) {
    val price = if (isModified && displayPrice != null) displayPrice else product.price.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val background = if (color == SettingsManager.ProductItemColor.DEFAULT) MaterialTheme.colorScheme.surfaceVariant
    else Color(color.backgroundColor)
    val textColor = if (color == SettingsManager.ProductItemColor.DEFAULT) MaterialTheme.colorScheme.onSurfaceVariant
    else Color(color.textColor)
    Card(
        modifier = Modifier.fillMaxWidth().aspectRatio(if (compactTiles) 1.6f else 1.2f).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = background),
        border = BorderStroke(borderStrength.dp, MaterialTheme.colorScheme.primary.copy(alpha = borderOpacity)),
    ) {
        Box(Modifier.padding(8.dp).fillMaxWidth()) {
            Column {
                if (badgeStrip && quantity > 0) Box(Modifier.fillMaxWidth()) { Badge(Modifier.align(Alignment.TopEnd)) { Text("$quantity") } }
                if (tag != null) Text(tag, style = MaterialTheme.typography.labelSmall, color = textColor)
                Text(
                    if (uppercaseNames) product.name.uppercase() else product.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = textColor,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(CurrencyFormatter.format(price), color = Color(priceTextColor), fontWeight = FontWeight.Bold)
            }
            if (quantity > 0 && !badgeStrip) Badge(Modifier.align(Alignment.TopEnd)) { Text("$quantity") }
        }
    }
}
