/*
 * Renders one menu item per available payment method inside a dropdown's column, for a single
 * split payment entry. Each item shows the method's icon and a one-line label. The item whose
 * method equals the entry's current method gets a semibold label and a trailing check. Tapping an
 * item reports that method through onMethodChange and then closes the menu by writing false to the
 * shared expanded state.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.legibleLine

/** The items of the payment method menu of one split payment entry; the current method is checked. */
internal class PaymentMethodDropdown(
    private val availableMethods: List<PaymentMethod>,
    private val entry: SplitPaymentEntry,
    private val onMethodChange: (PaymentMethod) -> Unit,
    private val accent: Color,
    private val methodExpanded: MutableState<Boolean>,
) {
    /**
     * Defined as a ColumnScope extension operator so a caller can invoke it directly inside a
     * DropdownMenu content lambda, which provides that scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Items follow the order of availableMethods; an empty list leaves the menu with no items.
        for (method in availableMethods) {
            // If the entry's method is not in the list, no item is bolded or checked.
            val current = method == entry.method
            // The click handler fires even for the already current method, so onMethodChange can
            // receive the same value again before the menu closes.
            DropdownMenuItem(
                text = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The icon has a null contentDescription, so accessibility reads only the
                        // label text beside it.
                        Icon(
                            imageVector = getPaymentMethodIcon(method),
                            contentDescription = null,
                            tint = getPaymentMethodColor(method),
                            modifier = Modifier.size(20.dp),
                        )
                        // `softWrap = false` + ellipsis — a label that does not fit
                        // truncates on one line instead of wrapping.
                        Text(
                            text = getPaymentMethodLabel(method),
                            fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                },
                onClick = {
                    onMethodChange(method)
                    methodExpanded.value = false
                },
                trailingIcon = if (current) {
                    {
                        // The check's tint comes from legibleLine applied to the accent and the
                        // theme surface color. Its description is the localized selected string.
                        Icon(
                            imageVector = AppIcons.check,
                            contentDescription = stringResource(R.string.selected),
                            tint = legibleLine(accent, MaterialTheme.colorScheme.surface),
                            modifier = Modifier.size(20.dp),
                        )
                    }
                } else null,
            )
        }
    }
}
