/*
 * Draws the leading icon of one payment-method filter entry. With no code it puts an empty 18 dp
 * spacer in the icon's place, so entries line up either way.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.paymentMethodIcon

internal class PaymentMethodFilterFieldIcon(
    private val code: String?,
) {
    @Composable
    operator fun invoke() {
        if (code == null) {
            Spacer(Modifier.size(18.dp))
        } else {
            // paymentMethodIcon supplies the icon and its tint for the code; the icon is
            // decorative, so it has no content description.
            val style = paymentMethodIcon(code)
            Icon(imageVector = style.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = style.tint)
        }
    }
}
