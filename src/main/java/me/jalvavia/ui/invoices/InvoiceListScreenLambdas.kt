/*
 * Supplies a lazy-list skeleton item and row contents for the retry, sync and clear-filters
 * buttons on the invoice list screen. The RowScope receivers tie the label lambdas to row-content
 * slots. Each val is created once and then reused.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.CardListSkeleton

internal object InvoiceListScreenLambdas {
    /**
     * Draws two skeleton cards 6 dp apart, inset 16 dp on each side.
     */
    val skeletonItem: @Composable LazyItemScope.() -> Unit = { CardListSkeleton(count = 2, modifier = Modifier.padding(horizontal = 16.dp), gap = 6.dp) }

    /**
     * Icons in these labels pass a null description, so the text beside them is the only label.
     */
    val retryLabel: @Composable RowScope.() -> Unit = { Icon(AppIcons.refresh, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Pokušaj ponovo") }

    val syncLabel: @Composable RowScope.() -> Unit = { Icon(AppIcons.refresh, null, Modifier.size(14.dp)); Spacer(Modifier.width(4.dp)); Text("Sinhronizuj", style = MaterialTheme.typography.labelSmall) }

    val clearFiltersLabel: @Composable RowScope.() -> Unit = { Text("Poništi filtere", fontWeight = FontWeight.Medium) }
}
