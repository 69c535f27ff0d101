package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import me.jalvavia.data.model.invoice.InvoiceTab
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.util.countMe

// Label font size and cell padding steps for the tab row, tried in order from roomiest to
// tightest; the last one is used when none fit.
val INVOICE_TAB_FITS = listOf(TabFit(13.sp, 10.dp), TabFit(13.sp, 6.dp), TabFit(12.sp, 6.dp))

// Croatian weekday names.
private val DayNames = mapOf(
    DayOfWeek.MONDAY to "Ponedjeljak", DayOfWeek.TUESDAY to "Utorak",
    DayOfWeek.WEDNESDAY to "Srijeda", DayOfWeek.THURSDAY to "Četvrtak",
    DayOfWeek.FRIDAY to "Petak", DayOfWeek.SATURDAY to "Subota",
    DayOfWeek.SUNDAY to "Nedjelja"
)

// Payment-method keys offered by the invoice filter.
private val INVOICE_FILTER_METHODS = listOf("BANKNOTE", "CARD", "OTHER", "ACCOUNT", "BUSINESSCARD", "OTHER-CASH", "ORDER", "SVOUCHER", "COMPANY", "FACTORING")

/**
 * Each word equals the third form that countLabel passes for the same tab.
 */
val InvoiceTab.noneWord: String
    get() = when (this) {
        InvoiceTab.INVOICE -> "računa"
        InvoiceTab.ADVANCE -> "avansa"
        InvoiceTab.PROFORMA -> "predračuna"
        InvoiceTab.CORRECTIVE -> "storno računa"
    }
/**
 * There is no else branch, so a new InvoiceTab entry will not compile until it gets forms here.
 */
fun InvoiceTab.countLabel(n: Int): String = when (this) {
    InvoiceTab.INVOICE -> countMe(n, "račun", "računa", "računa")
    InvoiceTab.ADVANCE -> countMe(n, "avans", "avansa", "avansa")
    InvoiceTab.PROFORMA -> countMe(n, "predračun", "predračuna", "predračuna")
    InvoiceTab.CORRECTIVE -> countMe(n, "storno račun", "storno računa", "storno računa")
}

private val InvoiceTab.webLabel: String
    get() = when (this) {
        InvoiceTab.INVOICE -> "Računi"
        InvoiceTab.ADVANCE -> "Avans"
        InvoiceTab.PROFORMA -> "Predračuni"
        InvoiceTab.CORRECTIVE -> "Storno"
    }

// A row needs the label widths, both paddings of every cell, 8dp of outer space and a 4dp gap
// between neighbouring cells.
fun firstFittingTab(fits: List<TabFit>, count: Int, available: Dp, labelWidth: (TabFit) -> Dp): TabFit =
    fits.firstOrNull { labelWidth(it) + it.cellPadding * 2 * count + 8.dp + 4.dp * (count - 1) <= available }
        ?: fits.last()

@Composable
internal fun InvoiceTabs(tab: InvoiceTab, onSelect: (InvoiceTab) -> Unit, modifier: Modifier = Modifier) {
    // Uppercased because the selector shows labels with uppercase = true, and measuring the
    // mixed-case text would understate the width.
    val labels = remember { InvoiceTab.entries.map { it.webLabel.uppercase() } }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The first step whose labels fit the width, less 1dp of slack.
        val probe = remember(maxWidth, density) {
            // With the four tabs and the first step, cells take 4 × 2 × 10 = 80dp, plus 8dp and 3
            // × 4 = 12dp of gaps, so labels totalling 200dp need a maxWidth of at least 301dp.
            firstFittingTab(INVOICE_TAB_FITS, labels.size, maxWidth - 1.dp) { fit ->
                with(density) {
                    labels.sumOf { measurer.measure(it, TextStyle(fontSize = fit.labelSize)).size.width }.toDp()
                }
            }
        }
        // Keyed on probe alone, so a width change that keeps the same step does not restart it,
        // and it keeps the maxWidth seen when it started.
        LaunchedEffect(probe) { autoFitEffect(probe, maxWidth) }
        OptionSelector(
            options = InvoiceTab.entries.map { OptionItem(it, it.webLabel) },
            selected = tab, onSelect = onSelect,
            uppercase = true, fontSize = probe.labelSize, hPadding = probe.cellPadding
        )
    }
}
