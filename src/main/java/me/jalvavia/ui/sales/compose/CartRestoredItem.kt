/*
 * Shows the restored-cart line as an item in a lazy list, clipped to 12dp rounded corners.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CartRestoredItem(
    restoredCartAt: String,
    onEmptyRestoredCart: () -> Unit,
    isSubmitting: Boolean,
) {
    // Passing !isSubmitting means the line is disabled whenever a submission is in progress.
    RestoredCartLine(
        savedAt = restoredCartAt,
        onEmpty = onEmptyRestoredCart,
        modifier = Modifier.clip(RoundedCornerShape(12.dp)),
        enabled = !isSubmitting,
    )
}
