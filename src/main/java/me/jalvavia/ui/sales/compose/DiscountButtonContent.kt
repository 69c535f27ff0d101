/*
 * Fills a discount button's row with an icon, a fixed gap and a label. The label shows the
 * discount amount with a minus sign when it is above zero. Otherwise it shows the localized
 * discount caption.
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

import java.math.BigDecimal

import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.util.CurrencyFormatter

internal class DiscountButtonContent(
    private val uiScale: Float,
    private val discount: BigDecimal,
) {
    @Composable
    fun RowScope.Content() {
        // The icon size scales with uiScale, so 1.5 gives 30 dp. It has no content description;
        // the label beside it carries the meaning.
        Icon(
            AppIcons.discount,
            contentDescription = null,
            modifier = Modifier.size((20f * uiScale).dp),
        )
        // The gap stays 6 dp whatever uiScale is.
        Spacer(Modifier.width(6.dp))
        // BigDecimal > compares by value, so 0.00 counts as zero and shows the caption, and so
        // does a negative discount.
        val label =
            if (discount > BigDecimal.ZERO) {
                "-${CurrencyFormatter.format(discount)}"
            } else {
                stringResource(R.string.sales_discount)
            }
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight =
                FontWeight.Medium,
        )
    }
}
