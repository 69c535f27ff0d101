/*
 * A lazy-list item that draws one of two rows, chosen by pendingNewSegment. One is a label for a
 * segment that is being created. The other is a clickable row that starts a new segment. Its
 * inputs are fixed constructor values, and the class implements the composable item lambda type,
 * so an instance can be passed wherever LazyItemScope content is expected.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.SortedMap
import me.jalvavia.data.model.CartItem
import me.jalvavia.ui.common.AppIcons

/** Segment list item: a label for a pending new segment, or a button that starts one. */
internal class CartBottomSegmentItem(
    private val pendingNewSegment: Boolean,
    private val isSubmitting: Boolean,
    private val onNewSegment: () -> Unit,
    private val isExpanded: Boolean,
    private val onToggleExpanded: () -> Unit,
    private val segmentGroups: SortedMap<Int, List<CartItem>>
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The scope argument is not used, so the row is laid out with plain Row modifiers.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only pendingNewSegment picks the branch. isSubmitting, isExpanded and the callbacks
        // affect only the clickable branch.
        if (pendingNewSegment) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The number is one more than the count of existing groups: with 2 entries in
                // segmentGroups the label reads "3. segment". The map keys play no part.
                Text(
                    "${segmentGroups.size + 1}. segment",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
                // This weighted divider takes all the spare width, which pushes the hint text to
                // the right edge.
                HorizontalDivider(modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f))
                Text(
                    "dodajte artikle",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            // Starts a new segment and makes sure the panel is expanded to show it
            val segmentClick = remember(onNewSegment, isExpanded, onToggleExpanded) {
                {
                    // isExpanded is a remember key, so the lambda is rebuilt whenever it changes;
                    // without that key it would keep testing the value from its first composition.
                    onNewSegment()
                    if (!isExpanded) onToggleExpanded()
                }
            }
            // The clip comes before clickable, so the press indication stays inside the rounded
            // corners. The padding comes after it, so the padded area is part of the touch target.
            // Clicks are disabled while isSubmitting is true.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = !isSubmitting, onClick = segmentClick)
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Two dividers with equal weight share the spare width evenly, which centres the
                // icon and label between them.
                HorizontalDivider(modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.outlineVariant)
                // The content description is null, so accessibility services rely on the text
                // label beside the icon.
                Icon(AppIcons.addToList, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Novi segment",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold)
                HorizontalDivider(modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}
