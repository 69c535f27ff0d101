/*
 * Draws a full-width buyer banner with three states: a contact is chosen, no contact and marked,
 * or no contact and unmarked. Each state sets the surface color, leading icon, text and action
 * button. The composable keeps no state of its own. The caller supplies the contact and the marked
 * flag, and is told through onCustomerSelect and onCustomerClear when the user wants to change the
 * buyer. The banner shows a new state only when the caller recomposes it with new values.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.fieldErrorText
import me.jalvavia.ui.common.legibleLine
import me.jalvavia.ui.contacts.buyerSummaryLine

/**
 * Every `when` and `if` below checks contact before marked, so a non-null contact always wins and
 * marked only matters while no contact is set.
 */
@Composable
private fun SplitBuyerBanner(
    contact: Contact?,
    marked: Boolean,
    accent: Color,
    onCustomerSelect: () -> Unit,
    onCustomerClear: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = when {
            // The accent at 12% alpha is composited over the surface color, which gives an opaque,
            // lightly tinted background that stays the same whatever lies behind the banner.
            contact != null -> accent.copy(alpha = 0.12f).compositeOver(scheme.surface)
            // This color is left translucent, unlike the contact case, so whatever is drawn behind
            // the Surface shows through the error tint.
            marked -> scheme.errorContainer.copy(alpha = 0.3f)
            else -> scheme.surfaceVariant
        }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 8.dp, top = 4.dp, bottom = 4.dp)
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The warning icon appears only for marked with no contact, the same rule that picks
            // the error colors.
            Icon(
                imageVector = if (marked && contact == null) AppIcons.warning else AppIcons.person,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = when {
                    contact != null -> legibleLine(accent, scheme.surface)
                    marked -> scheme.error
                    else -> scheme.onSurfaceVariant
                }
            )
            if (contact != null) {
                // weight(1f) gives the text column all the width left after the icon and the clear
                // button. With one line and an ellipsis, a long name is cut short instead of
                // pushing the clear button out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = contact.name,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        color = scheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    val summary = buyerSummaryLine(contact)
                    // The summary Text is skipped when it is empty, so a contact with no summary
                    // shows just the name line.
                    if (summary.isNotEmpty()) {
                        Text(
                            text = summary,
                            style = MaterialTheme.typography.bodySmall,
                            color = scheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // Pressing the clear button only reports the click; the banner keeps showing the
                // contact until the caller passes null.
                IconButton(
                    onClick = onCustomerClear,
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = AppIcons.close,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = scheme.onSurfaceVariant
                    )
                }
            } else {
                // The weighted text takes the free width and wraps to two lines at most, so the
                // select button keeps its place at the end.
                Text(
                    text = "Potreban je kupac",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (marked) fieldErrorText() else scheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // Both button variants share this padding, so switching marked changes only their
                // look, not their size.
                val btnPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                if (marked) {
                    Button(
                        onClick = onCustomerSelect,
                        colors = ButtonDefaults.buttonColors(containerColor = scheme.error),
                        contentPadding = btnPadding
                    ) {
                        SelectBuyerLabel()
                    }
                } else {
                    OutlinedButton(
                        onClick = onCustomerSelect,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = scheme.onSurface),
                        border = BorderStroke(1.dp, scheme.outline),
                        contentPadding = btnPadding
                    ) {
                        SelectBuyerLabel()
                    }
                }
            }
        }
    }
}

/**
 * The label emits an icon, a spacer and text with no Row of its own. They sit side by side only
 * because Button and OutlinedButton give their content a RowScope. Placed in another parent, they
 * would follow that parent's layout.
 */
@Composable
private fun SelectBuyerLabel() {
    Icon(AppIcons.personAdd, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("Odaberi", style = MaterialTheme.typography.labelSmall)
}
