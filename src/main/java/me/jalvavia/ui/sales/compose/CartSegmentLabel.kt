/*
 * Renders a full-width, semibold label that names one cart segment inside a lazy list.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CartSegmentLabel(groupIdx: Int) {
    // groupIdx counts from zero, but the label counts from one: groupIdx 0 shows "1. segment" and
    // groupIdx 2 shows "3. segment". The first label gets no top padding and every later label
    // gets 4dp, so the spacing falls only between segments.
    Text(
        text = "${groupIdx + 1}. segment",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (groupIdx == 0) 0.dp else 4.dp, bottom = 2.dp),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
