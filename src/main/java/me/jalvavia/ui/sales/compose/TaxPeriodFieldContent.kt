/*
 * Shows a tax period through TaxPeriodField and hands it a callback that sets the shared
 * showTaxPeriodPicker state to true; taxPeriod must hold a non-null YearMonth whenever this
 * composes.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.time.YearMonth
import me.jalvavia.R

internal class TaxPeriodFieldContent(
    private val compact: Boolean,
    private val taxPeriod: MutableState<YearMonth?>,
    private val showTaxPeriodPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // The !! throws if taxPeriod is null; remember keeps one callback across recompositions,
        // and that callback never changes the period itself.
        TaxPeriodField(
            stringResource(R.string.tax_period),
            taxPeriod.value!!,
            remember { { showTaxPeriodPicker.value = true } },
            modifier,
            compact,
        )
    }
}
