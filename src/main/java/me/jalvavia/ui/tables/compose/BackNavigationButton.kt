/*
 * Renders a back icon button that, in transfer mode, cancels the mode through the view model and
 * stays on screen, and otherwise calls the navigate-back callback.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import me.jalvavia.ui.common.AppIcons

private class BackNavigationButton(
    private val inTransferMode: Boolean,
    private val viewModel: TablesViewModel,
    private val onNavigateBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = {
            if (inTransferMode) viewModel.cancelTransferMode() else onNavigateBack()
        }) {
            Icon(
                AppIcons.back,
                contentDescription = if (inTransferMode) "Otkaži prenos" else "Nazad",
            )
        }
    }
}
