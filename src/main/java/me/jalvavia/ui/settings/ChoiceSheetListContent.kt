/*
 * Shows a bottom sheet with a header and a scrolling list of labelled options, one of which may be
 * marked as chosen. ChoiceSheet supplies the sheet, header and padding, and choiceSheetListContent
 * adds one selectable row per option into its LazyColumn. A tap reports the option's value through
 * onSelect and then calls onDismiss, in that order. The optionSupporting callback can add a
 * smaller second line under any label.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.SheetHeader

/**
 * A sheet of options, one picked at a time: picking one reports it and closes the sheet. The
 * selection may be passed as [selected] or [selectedId].
 */
@Composable
fun <T> ChoiceSheet(
    title: String,
    options: List<Pair<T, String>>,
    selected: T? = null,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
    selectedId: T? = selected,
    optionSupporting: (T) -> String? = { null },
) {
    // The same onDismiss also goes to the sheet, so closing it without picking calls onDismiss but
    // never onSelect.
    AtlasBottomSheet(onDismiss = onDismiss) {
        SheetHeader(title, Modifier.padding(horizontal = 16.dp))
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 16.dp)) {
            // Only selectedId is passed down; it defaults to selected, so when a caller gives
            // both, selectedId decides which row is marked.
            choiceSheetListContent(options, selectedId, onSelect, onDismiss, optionSupporting)
        }
    }
}

/** Selectable option rows of the choice sheet; picking one reports it and dismisses the sheet. */
private fun <T> LazyListScope.choiceSheetListContent(
    options: List<Pair<T, String>>,
    selected: T?,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
    supporting: (T) -> String?,
) {
    // No key is given, so rows are tracked by their position in options.
    items(
        items = options,
    ) { option ->
        val (value, label) = option
        // Matching uses ==, so two options with equal values are both marked; if T admits null, a
        // null option is marked when no selection is given.
        val isSelected = value == selected
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (isSelected) {
                            // The chosen row gets a 15%-alpha primary tint; the others stay
                            // transparent, so only the chosen one shows a background.
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                        } else {
                            Color.Transparent
                        },
                    )
                    .selectable(
                        selected = isSelected,
                        onClick = {
                            onSelect(value)
                            onDismiss()
                        },
                        role = Role.RadioButton,
                    )
                    .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the text take all width left over, which keeps the check icon pinned
            // at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = label,
                    fontSize = 16.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
                // The second line appears only when the callback returns non-null for this value;
                // the default callback returns null, so no row gets one.
                supporting(value)?.let { line ->
                    Text(
                        text = line,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (isSelected) {
                // No content description, since selectable already exposes the selected state and
                // radio-button role to accessibility services.
                Icon(
                    imageVector = AppIcons.check,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
