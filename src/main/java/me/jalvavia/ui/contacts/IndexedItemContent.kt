package me.jalvavia.ui.contacts

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.common.AtlasFormColors

internal class IndexedItemContent(
    private val items: List<Contact>,
    private val hairline: Boolean,
    private val uiState: State<ContactListUiState>,
    private val onContactClick: (Int) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        // The last row is judged against the current state's list, not the captured items.
        val isLastItem = index == uiState.value.contacts.lastIndex
        // The whole list is one grouped surface: each row is clipped to only its own
        // outer corners (top row rounds the top, last rounds the bottom, single-item
        // lists round all four) instead of every card. The rows then lay flush,
        // separated by a divider; the gutter and bottom padding live on the
        // outer container via LazyColumn contentPadding.
        val outerCorners = when {
            // The single-row case must come first, or index 0 would match the top-only shape and
            // lose its bottom corners.
            uiState.value.contacts.size == 1 -> RoundedCornerShape(14.dp)
            index == 0 -> RoundedCornerShape(14.dp, 14.dp, 0.dp, 0.dp)
            isLastItem -> RoundedCornerShape(0.dp, 0.dp, 14.dp, 14.dp)
            else -> RoundedCornerShape(0.dp)
        }
        // Clipping comes before the background so the fill follows the rounded shape rather than a
        // square.
        Column(
            modifier = Modifier
                .clip(outerCorners)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .then(
                    if (hairline) Modifier.groupedRowHairline(
                        borderColor = AtlasFormColors.divider,
                        isFirst = index == 0,
                        isLast = isLastItem,
                    ) else Modifier,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A divider goes only above rows after the first, so three rows get two dividers.
            if (index > 0) {
                HorizontalDivider(color = AtlasFormColors.divider)
            }
            // onCall is null when the phone is missing or blank, so no dial action is offered.
            ContactListItem(
                contact = contact,
                onClick = remember(onContactClick, contact) { ContactClickAction(onContactClick, contact) },
                onCall = contact.phone?.takeIf { it.isNotBlank() }?.let { DialAction(context, it) },
            )
        }
    }
}
