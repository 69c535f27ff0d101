/*
 * Adds a 12dp gap and then a close chip to the end of the account sheet header row; tapping the
 * chip runs the dismiss callback passed in.
 */
package me.jalvavia.ui.main.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.DialogCloseChip

/** The sheet header's trailing space + close control. */
internal class AccountSheetHeaderContent(
    private val onDismiss: () -> Unit,
) {
    /**
     * A RowScope extension, so it can only be called inside a Row, and its two items follow
     * whatever the row already holds.
     */
    @Composable
    fun RowScope.Content() {
        Spacer(Modifier.width(12.dp))
        DialogCloseChip(onDismiss)
    }
}
