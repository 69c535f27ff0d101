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

/**
 * One cart line of the tablet cart: quantity, name and unit price as [tabletCartLineText] words them
 * (the quantity on its own row above in a narrow cart), and the line total; a tap edits it.
 */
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
    val lineTotal = CurrencyFormatter.format(item.total)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            if (quantityAbove) Text(tabletCartQuantityLine(item.quantity, item.unitCode()), style = MaterialTheme.typography.labelMedium)
            Text(
                tabletCartLineText(
                    item.quantity, item.product.name, CurrencyFormatter.format(item.unitPrice), lineTotal, narrowCart,
                    joinQuantity = tablet, quantityAbove = quantityAbove, unitCode = item.unitCode(),
                ),
                fontWeight = FontWeight.Medium,
                maxLines = 2,
            )
            if (exemption != null) Text(exemption, style = MaterialTheme.typography.labelSmall)
        }
        Text(lineTotal, fontWeight = FontWeight.Bold)
    }
}
