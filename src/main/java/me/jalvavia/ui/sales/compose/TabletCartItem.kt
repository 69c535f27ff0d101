package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.util.CurrencyFormatter

/** One cart line of the tablet cart: name, quantity × unit price and the line total; a tap edits it. */
@Composable
fun TabletCartItem(
    item: CartItem,
    onClick: () -> Unit,
    zeroVatGroups: List<SyncVatGroup>,
    narrowCart: Boolean,
    tablet: Boolean,
    quantityAbove: Boolean,
) {
    val exemption = cartExemptionLabel(item.vatExemptionCode, item.vatGroupId, zeroVatGroups)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.product.name, fontWeight = FontWeight.Medium, maxLines = if (narrowCart) 1 else 2)
            Text(
                "${item.quantity.toBigDecimal().stripTrailingZeros().toPlainString()} × ${CurrencyFormatter.format(item.unitPrice)}",
                style = MaterialTheme.typography.bodySmall,
            )
            if (exemption != null) Text(exemption, style = MaterialTheme.typography.labelSmall)
        }
        Text(CurrencyFormatter.format(item.total), fontWeight = FontWeight.Bold)
    }
}
