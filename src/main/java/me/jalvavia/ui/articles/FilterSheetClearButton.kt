/*
 * Shows a Clear text button in the row only while anyOn is true; tapping it runs onClear.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.FilterSheetClearButton(anyOn: Boolean, onClear: () -> Unit) {
    if (anyOn) TextButton(onClick = onClear) { Text("Clear") }
}
