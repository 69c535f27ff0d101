package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.weight
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Lays out the dismiss and confirm buttons side by side in a row,
// with height, spacing and label style scaled by uiScale.
@Composable
internal fun PaymentDialogButtons(
    dismissLabel: String,
    onDismiss: () -> Unit,
    confirmLabel: String,
    onConfirm: () -> Unit,
    confirmColors: ButtonColors,
    uiScale: Float = 1f,
    confirmEnabled: Boolean = true
) {
    // Height scales linearly from 56dp. For example, uiScale 1.5 gives 84dp, and the row spacing
    // below becomes 18dp.
    val buttonHeight = (56 * uiScale).dp
    // At uiScale 1.2 and above the labels use the larger titleMedium style, and below that
    // labelLarge. Both buttons share this style so their labels match.
    val titleStyle = if (uiScale >= 1.2f) {
        MaterialTheme.typography.titleMedium
    } else {
        MaterialTheme.typography.labelLarge
    }

    // Each button has weight 1f, so both take an equal share of the width left after spacing.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy((12 * uiScale).dp)
    ) {
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier
                .weight(1f)
                .height(buttonHeight),
            shape = MaterialTheme.shapes.medium,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface
            )
        ) {
            // A single line with ellipsis keeps long labels from wrapping past the fixed button
            // height.
            Text(
                text = dismissLabel,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = titleStyle
            )
        }

        // Only the confirm button can be disabled. Dismiss always stays clickable.
        Button(
            onClick = onConfirm,
            modifier = Modifier
                .weight(1f)
                .height(buttonHeight),
            enabled = confirmEnabled,
            shape = MaterialTheme.shapes.medium,
            colors = confirmColors
        ) {
            Text(
                text = confirmLabel,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = titleStyle
            )
        }
    }
}
