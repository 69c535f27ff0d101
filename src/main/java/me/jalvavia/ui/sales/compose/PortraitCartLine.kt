package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.CartItem
import me.jalvavia.util.CurrencyFormatter

/** One line of the portrait cart: quantity chip, name and line total; a tap opens the line. */
@Composable
internal fun PortraitCartLine(
    item: CartItem,
    onClick: () -> Unit,
    uiScale: Float,
    zeroVatGroups: List<String>,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp * uiScale, vertical = 10.dp * uiScale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(portraitCartQuantityChip(item.quantity, item.unitCode()), color = MaterialTheme.colorScheme.primary)
        Text(
            item.product.name,
            Modifier.weight(1f).padding(horizontal = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(CurrencyFormatter.format(item.total), fontWeight = FontWeight.Bold)
    }
}
