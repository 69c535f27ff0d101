/*
 * Provides a small badge in the theme's primary colors that shows a single bold 9sp letter, nudged
 * up and to the right of its anchor.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val viewModeBadgeText: @Composable RowScope.() -> Unit = @Composable {
    Text("A", fontSize = 9.sp, fontWeight = FontWeight.Bold)
}

/**
 * The BoxScope receiver matches a BadgedBox badge slot. The offset of x = 2dp and y = -2dp moves
 * the badge 2dp right and 2dp up from its default spot.
 */
internal val viewModeBadge: @Composable BoxScope.() -> Unit = @Composable {
    Badge(
        modifier = Modifier.offset(x = 2.dp, y = (-2).dp),
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        content = viewModeBadgeText,
    )
}
