/*
 * Supplies a column slot's content as an object: a primary button with the generate-report label
 * that shows a loading state while the reports UI state says so.
 */
package me.jalvavia.ui.reports

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.PrimaryActionButton

internal class BottomActionButtonContent(
    private val uiState:  State<ReportsUiState>,
    private val viewModel: ReportsViewModel
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
        PrimaryActionButton(
            label = stringResource(R.string.reports_generate),
            onClick = GenerateReportAction(viewModel),
            icon = AppIcons.reports,
            isLoading = uiState.value.isLoading
        )
    }
}
