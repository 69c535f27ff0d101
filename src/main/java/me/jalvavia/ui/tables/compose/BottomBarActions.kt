/*
 * Fills a bottom app bar row with two text buttons, each preceded by an 8 dp spacer, that start
 * table transfer or user transfer mode in the view model.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class BottomBarActions(
    private val tablesShown: Boolean,
    private val viewModel: TablesViewModel,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(bottomAppBarScope: RowScope) {
        Spacer(Modifier.width(8.dp))
        // Both buttons stay disabled while tablesShown is false, so neither transfer mode can
        // start unless tables are displayed.
        TextButton(onClick = { viewModel.startTableTransferMode() }, enabled = tablesShown) {
            Text("Prenesi sto")
        }
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = { viewModel.startUserTransferMode() }, enabled = tablesShown) {
            Text("Prenesi korisnika")
        }
    }
}
