/*
 * Shows a payment date through DateField and hands it a callback that sets the shared
 * showPaymentDatePicker state to true; paymentDate must hold a non-null date whenever this
 * composes.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.time.LocalDate
import me.jalvavia.R

internal class PaymentDateFieldContent(
    private val compact: Boolean,
    private val paymentDate: MutableState<LocalDate?>,
    private val showPaymentDatePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // The !! throws if paymentDate is null; remember keeps one callback across recompositions,
        // and that callback never changes the date itself.
        DateField(
            stringResource(R.string.payment_date),
            paymentDate.value!!,
            remember { { showPaymentDatePicker.value = true } },
            modifier,
            compact,
        )
    }
}
