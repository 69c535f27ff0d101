/*
 * Draws the header row of a cart list: the title on the left, the number of cart lines on the
 * right, and a half-transparent divider underneath. The count is read from the list's size each
 * time Header runs. cartLinesLabel turns it into words by handing countMe the number and three
 * noun forms. Header is a member extension on LazyItemScope, so it can only be called inside a
 * lazy list item with a CartHeaderRow in scope.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.util.countMe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight

import me.jalvavia.data.model.CartItem

/** Portrait cart column chrome: "Korpa" title + line count, then divider. */
internal class CartHeaderRow(
    private val cart: List<CartItem>,
) {
    @Composable
    fun LazyItemScope.Header() {
        // Bottom alignment puts the smaller count text level with the bottom of the title instead
        // of centring it.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 14.dp,
                    end = 16.dp,
                    bottom = 6.dp,
                ),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight takes all spare width, which pushes the count to the right edge.
            Text(
                "Korpa",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                cartLinesLabel(cart.size),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    }
}

/** "N stavki": the cart's line count with its plural. */
internal fun cartLinesLabel(lines: Int): String = countMe(lines, "stavka", "stavke", "stavki")
