/*
 * Layout sizes, texts and an amount input rule for a split payment dialog. Derived heights are
 * sums of the constants above them, so changing one padding changes those heights too.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import me.jalvavia.R
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.util.CurrencyFormatter

private const val TAG = "SplitPayment"

/**
 * Public, unlike the private dimensions.
 */
const val SPLIT_AMOUNT_LABEL = "Iznos"
const val SPLIT_AMOUNT_PLACEHOLDER = "0,00"

// Digits with an optional dot or comma separator and at most two decimals.
private val SPLIT_AMOUNT_INPUT = Regex("^\\d*[.,]?\\d{0,2}$")

/**
 * These make a leg 6*2 + 48*2 + 4 = 112dp tall.
 */
internal val SPLIT_LEG_PADDING_H = 10.dp
internal val SPLIT_LEG_PADDING_V = 6.dp
internal val SPLIT_LEG_ROW_GAP = 4.dp
internal val SPLIT_LEG_GAP = 8.dp
internal val SPLIT_TWO_PANE_LEG_GAP = 12.dp
private val SPLIT_TWO_PANE_MAX_WIDTH = 896.dp
internal val SPLIT_PANE_LEFT = 320.dp
internal val SPLIT_PANE_GAP = 24.dp

/**
 * Parts of the compact summary height: 34 + 1 + 5 + 22*2 + 3 + 7 = 94dp.
 */
internal val SPLIT_SUMMARY_TIGHT_HEAD = 34.dp
internal val SPLIT_SUMMARY_TIGHT_TOP = 5.dp
internal val SPLIT_SUMMARY_TIGHT_ROW = 22.dp
internal val SPLIT_SUMMARY_TIGHT_ROW_GAP = 3.dp
internal val SPLIT_SUMMARY_TIGHT_BOTTOM = 7.dp

// Head, a 1dp divider, top padding, two rows, the gap between them and bottom padding.
private val SPLIT_SUMMARY_TIGHT_HEIGHT =
    SPLIT_SUMMARY_TIGHT_HEAD + 1.dp + SPLIT_SUMMARY_TIGHT_TOP + SPLIT_SUMMARY_TIGHT_ROW * 2 +
        SPLIT_SUMMARY_TIGHT_ROW_GAP + SPLIT_SUMMARY_TIGHT_BOTTOM

// Vertical padding, two 48dp field rows and the gap between them.
internal val SPLIT_LEG_HEIGHT = SPLIT_LEG_PADDING_V * 2 + 48.dp * 2 + SPLIT_LEG_ROW_GAP

/**
 * 6 + 48 = 54dp: top padding plus the first field row.
 */
internal val SPLIT_LEG_METHOD_ROW = SPLIT_LEG_PADDING_V + 48.dp

const val SPLIT_NEEDS_KUPAC = "Potreban je kupac"

/*
 * Renders the summary card of a split payment as three labelled amount rows, with the remaining
 * amount colored by its sign. Each row is built once as a lambda that takes a Modifier. The tight
 * flag then picks the column that places the rows and the height limits they get.
 */
// Card with the total, entered and remaining amounts, laid out in a tight
// column with fixed minimum row heights or in a relaxed, evenly spaced column.
@Composable
internal fun SplitPaymentSummaryCard(
    totalAmount: BigDecimal,
    enteredTotal: BigDecimal,
    remaining: BigDecimal,
    scroll: ScrollState,
    tight: Boolean = false,
) {
    // The rows are lambdas so both layouts share one definition and differ only in the Modifier
    // passed in. removeSuffix drops a trailing colon from the string resource so the label shows
    // without it.
    val forPayment: @Composable (Modifier) -> Unit = {
        SplitSummaryRow(
            stringResource(R.string.cart_for_payment).removeSuffix(":"), CurrencyFormatter.format(totalAmount),
            MaterialTheme.typography.titleMedium, FontWeight.Bold, MaterialTheme.colorScheme.onSurface, tight, it,
        )
    }
    val entered: @Composable (Modifier) -> Unit = {
        SplitSummaryRow(
            stringResource(R.string.split_entered).removeSuffix(":"), CurrencyFormatter.format(enteredTotal),
            MaterialTheme.typography.bodyLarge, FontWeight.Medium, MaterialTheme.colorScheme.onSurface, tight, it,
        )
    }
    val left: @Composable (Modifier) -> Unit = {
        SplitSummaryRow(
            stringResource(R.string.split_remaining).removeSuffix(":"), CurrencyFormatter.format(remaining),
            MaterialTheme.typography.bodyLarge, FontWeight.Bold,
            when {
                // A positive value such as 40 gets the warning color, which is AtlasColors.warning
                // in the dark theme and warningText in the light one.
                remaining > BigDecimal.ZERO -> if (AtlasFormColors.isDark()) AtlasColors.warning else AtlasColors.warningText
                // Below zero the error color applies, and exactly zero falls through to success.
                // The comparisons use compareTo, so 0.00 and 0 both count as zero.
                remaining < BigDecimal.ZERO -> MaterialTheme.colorScheme.error
                else -> AtlasColors.success
            }, tight, it,
        )
    }
    val divider: @Composable () -> Unit = {
        HorizontalDivider()
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // Both branches scroll with the caller's ScrollState, so the scroll position is held
        // outside this composable.
        if (tight) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scroll)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Tight mode has no vertical padding, so these minimum heights and the fixed
                // spacers set all vertical spacing. The divider sits directly under the header
                // with no gap.
                forPayment(Modifier.heightIn(min = SPLIT_SUMMARY_TIGHT_HEAD))
                divider()
                Spacer(Modifier.height(SPLIT_SUMMARY_TIGHT_TOP))
                entered(Modifier.heightIn(min = SPLIT_SUMMARY_TIGHT_ROW))
                Spacer(Modifier.height(SPLIT_SUMMARY_TIGHT_ROW_GAP))
                left(Modifier.heightIn(min = SPLIT_SUMMARY_TIGHT_ROW))
                Spacer(Modifier.height(SPLIT_SUMMARY_TIGHT_BOTTOM))
            }
        } else {
            // Rows keep their natural height here, and spacedBy puts 8dp between every child,
            // including the divider, inside 12dp of vertical padding.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scroll)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                forPayment(Modifier)
                divider()
                entered(Modifier)
                left(Modifier)
            }
        }
    }
}
