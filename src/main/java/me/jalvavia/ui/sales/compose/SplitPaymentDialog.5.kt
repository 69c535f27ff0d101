/*
 * Draws one labelled summary row in which the label's look is fixed by the theme and the value's
 * style, weight and colour are all chosen by the caller.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

// A full-width row with the label on the left and the styled value on the right.
@Composable
private fun SplitSummaryRow(
    label: String,
    value: String,
    valueStyle: TextStyle,
    valueWeight: FontWeight,
    valueColor: Color,
    centred: Boolean,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween pushes the two texts to opposite edges. When centred is false, Top alignment
    // keeps a shorter text level with the first line of a taller one.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = if (centred) Alignment.CenterVertically else Alignment.Top,
    ) {
        // The label always takes the muted theme colour and bodyMedium, so labels match across
        // rows.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Compose lets the explicit colour and fontWeight override those inside valueStyle.
        Text(
            text = value,
            color = valueColor,
            fontWeight = valueWeight,
            style = valueStyle,
        )
    }
}
