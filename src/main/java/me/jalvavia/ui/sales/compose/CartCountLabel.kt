/*
 * Displays how many entries the cart list holds as a small bold label, using the theme's
 * on-primary colour so it reads on a primary-coloured background.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import me.jalvavia.data.model.CartItem

@Composable
internal fun CartCountLabel(
    cart: List<CartItem>,
) {
    // The text is the list's entry count, so an empty cart shows 0 and three entries show 3.
    Text(
        text = cart.size.toString(),
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
    )
}
