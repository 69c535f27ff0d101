/*
 * Fills the add-customer button's row with an icon, a gap and the label, all sized from uiScale.
 * The icon shows person-add when canAddCustomer is true and a lock otherwise, while the label text
 * stays the same.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons

// Content of the "add new customer" button; shows a lock icon when adding is not allowed.
internal class CustomerSelectionDialogAddButtonContent(
    private val canAddCustomer: Boolean,
    private val uiScale: Float,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
            // With no content description, only the label next to the icon is read out. At uiScale
            // 1.5 the icon is 30 dp.
            Icon(
                    imageVector = if (canAddCustomer) AppIcons.personAdd else AppIcons.lock,
                    contentDescription = null,
                    modifier = Modifier.size((20 * uiScale).dp)
                )
                // An 8 dp gap at scale 1.0, or 12 dp at 1.5.
                Spacer(Modifier.width((8 * uiScale).dp))
                // A uiScale of 1.2 or more switches to titleMedium; 1.1 keeps labelLarge.
                Text(
                    stringResource(R.string.customer_add_new),
                    fontWeight = FontWeight.Medium,
                    style = if (uiScale >= 1.2f) MaterialTheme.typography.titleMedium else MaterialTheme.typography.labelLarge
                )
    }
}
