/*
 * Builds the tables screen's top bar actions from flags and states captured at construction:
 * optional transfer buttons, a view mode toggle and a refresh button. Transfer starts and view
 * mode announcements go to the view model, while the chosen view mode is stored through the
 * settings manager.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

private class TopBarActions(
    private val inTransferMode: Boolean,
    private val prenosInBar: Boolean,
    private val tablesShown: Boolean,
    private val canFloorPlan: Boolean,
    private val floorPlanActive: Boolean,
    private val retry: () -> Unit,
    private val viewModel: TablesViewModel,
    private val viewMode: State<SettingsManager.TablesViewMode>,
    private val settingsManager: SettingsManager,
    private val isRefreshing: State<Boolean>,
    private val isLoading: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(topAppBarScope: RowScope) {
        // In transfer mode nothing is emitted, so the bar shows no actions.
        if (!inTransferMode) {
            if (prenosInBar) {
                IconButton(onClick = { viewModel.startTableTransferMode() }, enabled = tablesShown) {
                    Icon(AppIcons.transfer, contentDescription = "Prenesi sto")
                }
                IconButton(onClick = { viewModel.startUserTransferMode() }, enabled = tablesShown) {
                    Icon(AppIcons.transferUser, contentDescription = "Prenesi korisnika")
                }
            }
            // The toggle appears only when canFloorPlan is true; floorPlanActive is passed along
            // to the button.
            if (canFloorPlan) {
                TablesViewModeButton(
                    viewMode.value,
                    floorPlanActive,
                ) {
                    // The next mode is derived from the latest state value, saved first, then
                    // announced to the view model.
                    val next = nextTablesViewMode(viewMode.value)
                    settingsManager.setTablesViewMode(next)
                    viewModel.announceViewMode(next)
                }
            }
            // Refresh is disabled while a refresh or a load is running, so retry cannot fire again
            // mid-request.
            IconButton(onClick = retry, enabled = !isRefreshing.value && !isLoading.value) {
                Icon(AppIcons.refresh, contentDescription = "Osveži")
            }
        }
    }
}
