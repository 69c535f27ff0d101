package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import me.jalvavia.data.model.Product
import me.jalvavia.util.CurrencyFormatter

/** One product row of the list view: name, its tag, the price and the quantity already in the cart. */
@Composable
internal fun ProductListItem(
    product: Product,
    quantity: Int,
    isModified: Boolean,
    displayPrice: BigDecimal?,
    onClick: () -> Unit,
    uppercaseNames: Boolean,
    tag: String?,
) {
    val price = if (isModified && displayPrice != null) displayPrice else product.price.toBigDecimalOrNull() ?: BigDecimal.ZERO
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(if (uppercaseNames) product.name.uppercase() else product.name, fontWeight = FontWeight.Medium)
            if (tag != null) Text(tag, style = MaterialTheme.typography.labelSmall)
        }
        if (quantity > 0) Badge(Modifier.padding(end = 8.dp)) { Text("$quantity") }
        Text(CurrencyFormatter.format(price), fontWeight = FontWeight.Bold)
    }
}
