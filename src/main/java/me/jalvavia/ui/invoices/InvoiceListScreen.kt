/*
 * Builds the Compose pieces of an invoice list screen: a tab row that shrinks its labels and
 * padding to fit the width, invoice cards grouped under day headers with a count and a summed
 * total, a retry footer for a failed next page, a row of removable chips for active filters, and a
 * bottom-sheet filter editor. Filter state arrives as an immutable InvoiceFilters value, and every
 * control reports a changed copy through onChange instead of keeping its own copy. Date bounds are
 * stored as UTC ISO instant strings built by startIso and endIso, then read back with isoToDate in
 * the same zone, so one zone must be used throughout. groupByDay merges only neighbouring
 * invoices, so its headers follow the order of its input list.
 */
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
import me.jalvavia.util.log.FileLogger
import me.jalvavia.data.model.invoice.InvoiceTab
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.util.countMe
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.WebTone
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.parseIsoInstant
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.atlasListCardHairline
import me.jalvavia.ui.common.isTabletScreen
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import me.jalvavia.data.model.invoice.InvoiceFilters
import me.jalvavia.data.model.invoice.PaymentMethodItem
import me.jalvavia.ui.common.chipRowScrollBar
import me.jalvavia.ui.common.mixedPaymentIcon
import me.jalvavia.ui.common.paymentMethodIcon
import me.jalvavia.util.PaymentMethodLabels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import me.jalvavia.ui.common.AtlasDropdownMenu
import me.jalvavia.ui.common.PickerField
import androidx.compose.foundation.layout.height
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import me.jalvavia.ui.common.AtlasDatePickerDialog
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.SheetHeader

// Label font size and cell padding steps for the tab row, tried in order from roomiest to
// tightest; the last one is used when none fit.
val INVOICE_TAB_FITS = listOf(TabFit(13.sp, 10.dp), TabFit(13.sp, 6.dp), TabFit(12.sp, 6.dp))

// Payment-method keys offered by the invoice filter.
private val INVOICE_FILTER_METHODS = listOf("BANKNOTE", "CARD", "OTHER", "ACCOUNT", "BUSINESSCARD", "OTHER-CASH", "ORDER", "SVOUCHER", "COMPANY", "FACTORING")

/**
 * The when has no else branch and covers the four InvoiceTab entries, so adding an entry stops
 * this from compiling until a branch is added here and in the other two mappings.
 */
val InvoiceTab.noneWord: String
    get() = when (this) {
        InvoiceTab.INVOICE -> "računa"
        InvoiceTab.ADVANCE -> "avansa"
        InvoiceTab.PROFORMA -> "predračuna"
        InvoiceTab.CORRECTIVE -> "storno računa"
    }
/**
 * Passes n and three word forms chosen by tab to countMe; the result appears in DayHeader after
 * the title and in the filter sheet's show button.
 */
fun InvoiceTab.countLabel(n: Int): String = when (this) {
    InvoiceTab.INVOICE -> countMe(n, "račun", "računa", "računa")
    InvoiceTab.ADVANCE -> countMe(n, "avans", "avansa", "avansa")
    InvoiceTab.PROFORMA -> countMe(n, "predračun", "predračuna", "predračuna")
    InvoiceTab.CORRECTIVE -> countMe(n, "storno račun", "storno računa", "storno računa")
}

/**
 * InvoiceTabs measures these captions in upper case, and OptionSelector is given uppercase = true,
 * so the measured text and the shown text match in case.
 */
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

/** Logs the tab-row step picked for [width]. */
private fun autoFitEffect(fit: TabFit, width: Dp) {
    // Called from a LaunchedEffect keyed on the chosen step, so it logs when the row first appears
    // and again only when the step changes, not on every recomposition.
    FileLogger.i("InvoiceListScreen", "Invoice tabs: ${fit.labelSize} labels, ${fit.cellPadding} cell padding at $width")
}

/**
 * Worked example of the fit check: with the four tabs and the 13sp/10dp step, padding takes 80dp,
 * gaps 12dp and outer space 8dp, so the summed label widths must be at most maxWidth − 1dp −
 * 100dp; otherwise the 6dp step, then the 12sp step, is tried.
 */
@Composable
internal fun InvoiceTabs(tab: InvoiceTab, onSelect: (InvoiceTab) -> Unit, modifier: Modifier = Modifier) {
    val labels = remember { InvoiceTab.entries.map { it.webLabel.uppercase() } }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // BoxWithConstraints provides maxWidth, the width the row may use, which drives the step
    // choice.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The first step whose labels fit the width, less 1dp of slack.
        val probe = remember(maxWidth, density) {
            // Keyed on maxWidth and density, so the costly text measurement reruns only when the
            // width or screen density changes.
            firstFittingTab(INVOICE_TAB_FITS, labels.size, maxWidth - 1.dp) { fit ->
                with(density) {
                    // Pixel widths of the upper-cased labels are summed as Ints and converted to
                    // Dp once; the probe style sets only the font size, and firstFittingTab adds
                    // the padding, gap and outer-space terms.
                    labels.sumOf { measurer.measure(it, TextStyle(fontSize = fit.labelSize)).size.width }.toDp()
                }
            }
        }
        LaunchedEffect(probe) { autoFitEffect(probe, maxWidth) }
        // Options carry the original-case captions; selection is passed straight through to the
        // caller's onSelect.
        OptionSelector(
            options = InvoiceTab.entries.map { OptionItem(it, it.webLabel) },
            selected = tab, onSelect = onSelect,
            uppercase = true, fontSize = probe.labelSize, hPadding = probe.cellPadding
        )
    }
}

// Shown below the list when loading the next page failed; offers a retry.
@Composable
internal fun NextPageFailedFooter(onRetry: () -> Unit) {
    // The warning strip sits above a centred retry button; onRetry is called as given, so the
    // caller decides what a retry reloads.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // clip comes before background, so the 10%-alpha amber fill follows the rounded corners
        // instead of drawing a square.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(WebTone.AMBER.c500.copy(alpha = 0.1f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // contentDescription is null because the text beside the icon carries the message.
            Icon(
                AppIcons.warning,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = WebTone.AMBER.text,
            )
            Text(
                "Sljedeći računi nisu učitani.",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        OutlinedButton(onClick = onRetry) {
            Text("Pokušaj ponovo")
        }
    }
}

// ─── day grouping ───────────────────────────────────────────────────────────────

private val DayNames = mapOf(
    DayOfWeek.MONDAY to "Pon",
    DayOfWeek.TUESDAY to "Uto",
    DayOfWeek.WEDNESDAY to "Sri",
    DayOfWeek.THURSDAY to "Čet",
    DayOfWeek.FRIDAY to "Pet",
    DayOfWeek.SATURDAY to "Sub",
    DayOfWeek.SUNDAY to "Ned",
)

// Groups consecutive invoices that fall on the same local day under one title.
fun groupByDay(
    invoices: List<InvoiceListResponse>,
    zone: ZoneId,
    today: LocalDate = LocalDate.now(zone),
): List<Pair<String, List<InvoiceListResponse>>> {
    // Groups are built with mutable lists so the last run can grow in place; the declared return
    // type exposes them as read-only lists.
    val out = mutableListOf<Pair<String, MutableList<InvoiceListResponse>>>()
    for (inv in invoices) {
        // When parseIsoInstant returns null, date is null and the invoice gets the no-date title
        // instead of failing.
        val date = parseIsoInstant(inv.listDatetime, zone)?.atZone(zone)?.toLocalDate()
        // Branches are checked in order. Example: if today is a Wednesday, a Tuesday invoice gets
        // the yesterday title, while one from Monday gets "Pon, " followed by formatDocDate of
        // that Monday.
        val title = when {
            date == null -> "Bez datuma"
            date == today -> "Danas"
            date == today.minusDays(1) -> "Juče"
            else -> "${DayNames[date.dayOfWeek]}, ${formatDocDate(date)}"
        }
        // Only the last group's title is compared. Example: days A, A, B, A give three groups,
        // A(2), B(1) and A(1), so one header per day results only when the input is ordered by
        // day.
        if (out.lastOrNull()?.first == title) out.last().second += inv
        else out += title to mutableListOf(inv)
    }
    return out
}

/**
 * Shows the upper-cased title, and when group is non-null adds the tab's count label for
 * group.size and the sum of every totalPrice, accumulated as BigDecimal and formatted by
 * CurrencyFormatter.
 */
@Composable
internal fun DayHeader(title: String, group: List<InvoiceListResponse>?, tab: InvoiceTab) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            title.uppercase(),
            color = colors.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.7.sp,
        )
        // A null group shows the title alone, with no count or total.
        if (group != null) {
            val total = group.fold(BigDecimal.ZERO) { acc, inv ->
                acc + BigDecimal.valueOf(inv.totalPrice)
            }
            Text(
                "· ${tab.countLabel(group.size)} · ${CurrencyFormatter.format(total)}",
                color = colors.onSurfaceVariant.copy(alpha = 0.75f),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Card for one invoice. The first line holds the number, with an optional day, and the total. The
 * second holds the time, payment label, meta text and status pill. Below come an optional buyer
 * line, any sync error and a retry button. flat drops the rounded background and border and widens
 * horizontal padding from 14dp to 16dp.
 */
@Composable
fun InvoiceListItem(
    invoice: InvoiceListResponse,
    zone: ZoneId,
    onClick: () -> Unit,
    onRetrySync: ((Long) -> Unit)? = null,
    showCustomer: Boolean = true,
    showDay: Boolean = false,
    flat: Boolean = false,
) {
    // For the stuck check below: a lastAttemptAt 90,000,000 ms before now gives 25 hours, so a
    // PENDING_SYNC invoice is stuck; at 23 hours it is not, and a null lastAttemptAt is never
    // stuck.
    val colorScheme = MaterialTheme.colorScheme
    // Pending for at least 24 hours since the last sync attempt counts as stuck.
    val stuck = invoice.status == "PENDING_SYNC" &&
        invoice.lastAttemptAt?.let { (System.currentTimeMillis() - it) / 3_600_000.0 >= 24 } ?: false

    val instant = parseIsoInstant(invoice.listDatetime, zone)
    // A missing or unparsable datetime shows a dash instead of HH:mm.
    val time = instant?.atZone(zone)?.format(DateTimeFormatter.ofPattern("HH:mm")) ?: "—"
    // An empty name or showCustomer = false both give null, which keeps the buyer out of the meta
    // line and off its own line.
    val effectName = invoice.displayCustomerName.takeIf { showCustomer && it.isNotEmpty() }
    // When the screen width calls for it, the buyer goes on its own line instead of the meta line.
    val buyerOnOwnLine = effectName != null && invoiceBuyerOwnLine(LocalConfiguration.current.screenWidthDp)
    // Example: on a 400dp-wide screen the buyer moves to its own line and is left out here; at
    // 700dp it stays in the meta line.
    val customerLabel = effectName.takeIf { !buyerOnOwnLine }
    // Null parts and blank table names drop out before joining with a middle dot; when nothing is
    // left metaText is empty, and the meta Text shows nothing rather than a lone separator.
    val metaText = listOfNotNull(
        customerLabel,
        invoice.tableName?.takeIf { it.isNotBlank() },
        if (invoice.invType == "SUMMARY") "Sumarni" else null,
    ).joinToString(" · ")
    // A border is drawn only on non-flat cards and only when atlasListCardHairline allows it for
    // the current screen size and theme.
    val hairline = !flat && atlasListCardHairline(isTabletScreen(), AtlasFormColors.isDark())

    // clip precedes background so the fill is rounded; clickable is added after this and before
    // padding, so the whole card, padding included, responds to taps.
    val cardModifier = Modifier.fillMaxWidth()
        .then(if (flat) Modifier else Modifier.clip(RoundedCornerShape(14.dp)).background(colorScheme.surfaceVariant))
        .then(if (hairline) Modifier.border(1.dp, AtlasFormColors.divider, RoundedCornerShape(14.dp)) else Modifier)

    Column(
        modifier = cardModifier
            .clickable(onClick = onClick)
            .padding(horizontal = if (flat) 16.dp else 14.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The monospace number takes the remaining width and ellipsizes first, so the total
            // beside it is never cut; the optional day suffix uses a span to switch back to the
            // default font at a smaller size.
            Text(
                text = buildAnnotatedString {
                    append(invoice.getShortInvoiceNumber())
                    if (showDay) {
                        withStyle(SpanStyle(
                            color = colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.Default,
                        )) { append("  " + formatDocDay(invoice.listDatetime, zone)) }
                    }
                },
                modifier = Modifier.weight(1f),
                fontFamily = FontFamily.Monospace,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // totalPrice is turned into BigDecimal before CurrencyFormatter formats it; its colour
            // comes from invoiceAmountColor.
            val totalText = CurrencyFormatter.format(BigDecimal.valueOf(invoice.totalPrice))
            Text(
                text = totalText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = invoiceAmountColor(invoice),
                maxLines = 1,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(time, fontSize = 13.sp, color = colorScheme.onSurfaceVariant)
            // A null payment list is passed as empty, which PaymentLabel shows with the BANKNOTE
            // fallback.
            PaymentLabel(invoice.paymentMethods ?: emptyList())
            // Weighted to absorb spare width and ellipsize, keeping the time, payment label and
            // status pill whole.
            Text(
                text = if (metaText.isEmpty()) "" else "· $metaText",
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                color = colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            InvoiceStatusPill(
                invoice = invoice,
                stuck = stuck,
            )
        }
        // Buyer on its own line when it was left out of the meta line.
        if (buyerOnOwnLine && effectName != null) {
            // Shown only when the width check moved the buyer off the meta line; the effectName
            // null check also lets the compiler treat it as a String.
            Text(
                text = effectName,
                fontSize = 13.sp,
                color = colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Any non-null sync error is shown in the error colour, cut to two lines, whatever the
        // status.
        invoice.syncError?.let { err ->
            Text(
                text = err,
                fontSize = 12.sp,
                color = colorScheme.error,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Retry needs all three: REJECTED or stuck, a non-null outboxId, and a caller-supplied
        // onRetrySync; the outbox id is the value passed back.
        if (invoice.status == "REJECTED" || stuck) {
            invoice.outboxId?.let { outboxId ->
                if (onRetrySync != null) {
                    TextButton(
                        onClick = { onRetrySync(outboxId) },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                    ) { Text("Pokušaj ponovo", fontSize = 12.sp) }
                }
            }
        }
    }
}

/**
 * Distinct non-null payment types decide the label. More than one gives the mixed icon and label,
 * exactly one uses that type, and none (an empty list or only null types) falls back to BANKNOTE.
 * Example: types CARD, CARD, null reduce to CARD alone, so the single-method label shows.
 */
@Composable
fun PaymentLabel(methods: List<PaymentMethodItem>, fontSize: Int = 13) {
    val types = methods.mapNotNull { it.paymentType }.distinct()
    val (icon, tint, label) = if (types.size > 1) {
        mixedPaymentIcon().let { Triple(it.icon, it.tint, "Mješovito") }
    } else {
        val t = types.firstOrNull() ?: "BANKNOTE"
        val style = paymentMethodIcon(t)
        Triple(style.icon, style.tint, PaymentMethodLabels.forInvoiceScreens(t))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the label text next to it names the method.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = fontSize.sp, maxLines = 1)
    }
}

/**
 * Scrolling row with one chip per active filter, in the order contact, payment method, date range.
 * Each chip object is created inside its item with filters and onChange, and its Content() is
 * called on it, so removing a chip can report an updated copy.
 */
@Composable
internal fun ActiveFilterChips(
    filters: InvoiceFilters,
    zone: ZoneId,
    contactName: String?,
    onChange: (InvoiceFilters) -> Unit,
    gutter: Dp = 16.dp
) {
    val listState = rememberLazyListState()
    // The scroll bar sits between the top and bottom paddings; contentPadding keeps the first and
    // last chips gutter away from the edges while still letting chips scroll under it.
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
            .chipRowScrollBar(listState, gutter, 8.dp)
            .padding(bottom = 8.dp),
        state = listState,
        contentPadding = PaddingValues(horizontal = gutter),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val contactId = filters.contactId
        // The chip appears whenever contactId is set, but it is labelled with contactName, which
        // may be null.
        if (contactId != null) {
            item { with(ContactFilterChip(contactName, onChange, filters)) { Content() } }
        }
        val method = filters.paymentMethod
        if (method != null) {
            item { with(PaymentMethodFilterChip(method, onChange, filters)) { Content() } }
        }
        // Start and end dates share one chip: a preset's label when the range matches one,
        // otherwise the dates themselves.
        val from = filters.startDate?.let { isoToDate(it, zone) }
        val to = filters.endDate?.let { isoToDate(it, zone) }
        if (from != null || to != null) {
            // A preset is found only when the pair (from, to) equals its range for today exactly,
            // so a range with one end missing or changed shows raw dates instead.
            val preset = DatePreset.entries.firstOrNull { it.range(LocalDate.now(zone)) == (from to to) }
            // Example with days D and E: both set and equal give D alone, both set and different
            // give "D – E", only a start gives "Od D", and only an end reaches the else branch.
            val title = when {
                preset != null -> preset.label
                from != null && to != null && from == to -> formatDay(from)
                from != null && to != null -> "${formatDay(from)} – ${formatDay(to)}"
                // The else branch runs only when from is null, and the enclosing check then
                // ensures to is non-null.
                from != null -> "Od ${formatDay(from)}"
                else -> "Do ${formatDay(to!!)}"
            }
            item { with(DateRangeFilterChip(title, onChange, filters)) { Content() } }
        }
    }
}

/**
 * Payment-method filter field that opens an [AtlasDropdownMenu] as wide as the field's
 * measured width; the menu height is capped relative to the screen height.
 */
@Composable
private fun PaymentMethodFilterField(selected: String?, onSelect: (String?) -> Unit) {
    // expanded is held here; fieldWidthPx starts at 0 and is set by onSizeChanged after layout, so
    // the menu width follows the field's measured width.
    val expanded = remember { mutableStateOf(false) }
    var fieldWidthPx by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val scheme = MaterialTheme.colorScheme
    Box(
        Modifier.fillMaxWidth().onSizeChanged { size -> fieldWidthPx = size.width },
        contentAlignment = Alignment.TopStart,
    ) {
        val shown = selected
        // Label and icon style are derived only when a method is selected; otherwise the field
        // shows its placeholder without a leading icon.
        val shownStyle = shown?.let { paymentMethodIcon(it) }
        PickerField(
            title = shown?.let { PaymentMethodLabels.forInvoiceScreens(it) },
            placeholder = "Svi načini",
            onClick = { expanded.value = true },
            icon = AppIcons.expandMore,
            leadingIcon = shownStyle?.icon,
            tint = shownStyle?.tint,
        )

        // Maximum menu height is screen height minus 160dp, never below 200dp. Example: a 700dp
        // screen allows 540dp, while a 300dp screen gives 140dp, raised to 200dp.
        AtlasDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.width(with(density) { fieldWidthPx.toDp() }).heightIn(
                max = (LocalConfiguration.current.screenHeightDp - 160).coerceAtLeast(200).dp,
            ),
            offset = DpOffset(x = 0.dp, y = 4.dp),
        ) {
            // A null entry stands for "all payment methods".
            (listOf(null) + INVOICE_FILTER_METHODS).forEach { methodCode ->
                val isSelected = methodCode == selected
                // Choosing an item reports its code, null for all methods, and closes the menu;
                // the current one gets semibold text, a check mark and the selected semantics
                // flag.
                DropdownMenuItem(
                    text = {
                        Text(
                            methodCode?.let { PaymentMethodLabels.forInvoiceScreens(it) } ?: "Svi načini",
                            fontWeight = if (isSelected) FontWeight.SemiBold else null,
                        )
                    },
                    onClick = { onSelect(methodCode); expanded.value = false },
                    modifier = Modifier.semantics { this.selected = isSelected },
                    leadingIcon = {
                        if (methodCode != null) {
                            val style = paymentMethodIcon(methodCode)
                            Icon(style.icon, null, tint = style.tint)
                        }
                    },
                    trailingIcon = if (isSelected) {
                        { Icon(AppIcons.check, null, tint = scheme.primary) }
                    } else null,
                )
            }
        }
    }
}

/** Removable value chip for an active filter; clicking it calls [onRemove]. */
@Composable
internal fun RemovableChip(label: String, onRemove: () -> Unit) {
    // Colours come from the primary-button theme; the whole pill is the click target, and the
    // close icon's description includes the label so each chip is announced distinctly.
    val colors = themedPrimaryButtonColors()
    Row(
        modifier = Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(50))
            .background(colors.containerColor)
            .clickable(onClick = onRemove)
            .padding(start = 14.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = colors.contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        Icon(
            AppIcons.close,
            contentDescription = "Ukloni filter $label",
            modifier = Modifier.size(16.dp),
            tint = colors.contentColor,
        )
    }
}

/** ISO instant → calendar date in [zone], or null when it can't be parsed. */
private fun isoToDate(s: String?, zone: ZoneId): LocalDate? =
    parseIsoInstant(s, zone)?.atZone(zone)?.toLocalDate()

/** Formats a day as an invoice document date. */
private fun formatDay(d: LocalDate): String = formatDocDate(d)

/** [day] 00:00:00 in [zone] → UTC ISO instant. */
internal fun startIso(day: LocalDate, zone: ZoneId): String =
    day.atStartOfDay(zone).toInstant().toString()

/** [day] 23:59:59 in [zone] → UTC ISO instant. */
internal fun endIso(day: LocalDate, zone: ZoneId): String =
    day.atTime(23, 59, 59).atZone(zone).toInstant().toString()

/**
 * The sheet keeps only the open-picker state; every control sends a new InvoiceFilters copy
 * through onChange. The primary button calls onDismiss only, showing loading text or the tab's
 * count label for total, since changes have already been passed to onChange.
 */
@Composable
internal fun InvoiceFilterSheet(
    filters: InvoiceFilters,
    tab: InvoiceTab,
    total: Int,
    loading: Boolean,
    zone: ZoneId,
    onChange: (InvoiceFilters) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Which picker is open: "start", "end", or null.
    var picking by remember { mutableStateOf<String?>(null) }
    // Today in the given zone — the anchor for the presets and the pickers' fallback date.
    val today = remember(zone) { LocalDate.now(zone) }
    // Stored instants are read back in the same zone that startIso and endIso used, so a picked
    // day returns as the same day.
    val start = filters.startDate?.let { isoToDate(it, zone) }
    val end = filters.endDate?.let { isoToDate(it, zone) }
    // The preset whose range matches the current dates (strict equality — a custom
    // picked range matches none, so nothing is highlighted).
    val active = DatePreset.entries.firstOrNull { it.range(today) == Pair(start, end) }

    AtlasBottomSheet(onDismiss = onDismiss) {
        // Padding sits inside the scrolled content, and the 16dp bottom padding is applied inside
        // the navigation-bar inset, so the button ends 16dp above the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SheetHeader(
                title = "Filteri",
                trailing = {
                    // Clears every filter at once; only offered while something is set.
                    if (filters.startDate != null || filters.endDate != null || filters.paymentMethod != null) {
                        // Shown only when a date or payment filter is set; contactId does not
                        // count toward this check.
                        TextButton(onClick = onClear) { Text("Očisti") }
                    }
                },
            )

            // Payment method — full width.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                FieldLabel("Način plaćanja")
                // Choosing a method, or null for all, changes only paymentMethod in the copy.
                PaymentMethodFilterField(filters.paymentMethod) { onChange(filters.copy(paymentMethod = it)) }
            }

            // Period chips: one tap sets both dates; any manual date change
            // naturally clears the active chip (strict match above).
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                FieldLabel("Period")
                // Tapping a preset goes through DatePresetSelected, built from today, onChange,
                // filters and zone; the highlight comes from active, so it goes away as soon as
                // either date stops matching.
                OptionSelector(
                    options = DatePreset.entries.map { OptionItem(it, it.label) },
                    selected = active,
                    onSelect = DatePresetSelected(today, onChange, filters, zone),
                    columns = 2,
                    scrollable = false,
                )
            }

            // Start and end dates side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    FieldLabel("Početni datum")
                    // Shows the start day or a placeholder; tapping sets picking so the start
                    // dialog below opens.
                    PickerField(
                        value = start?.let { formatDay(it) },
                        placeholder = "Izaberi datum",
                        onClick = { picking = "start" },
                        leadingIcon = AppIcons.calendar,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    FieldLabel("Krajnji datum")
                    // Shows the end day or a placeholder; tapping sets picking so the end dialog
                    // below opens.
                    PickerField(
                        value = end?.let { formatDay(it) },
                        placeholder = "Izaberi datum",
                        onClick = { picking = "end" },
                        leadingIcon = AppIcons.calendar,
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            PrimaryActionButton(
                text = if (loading) "Učitavanje…" else "Prikaži ${tab.countLabel(total)}",
                onClick = onDismiss,
            )
        }
    }

    // Dialogs are chosen by picking, outside the sheet content. Each confirm rewrites one bound as
    // an ISO instant, the start at 00:00:00 and the end at 23:59:59 in zone. Each picker is
    // bounded by the other date so the range cannot be inverted. Example: with a start but no end,
    // the end picker opens on the start day.
    when (picking) {
        "start" -> AtlasDatePickerDialog(
            title = "Početni datum",
            transactionDate = start ?: today,
            onConfirm = { onChange(filters.copy(startDate = startIso(it, zone))) },
            onDismiss = { picking = null },
            latestDate = end,
        )
        "end" -> AtlasDatePickerDialog(
            title = "Krajnji datum",
            transactionDate = end ?: start ?: today,
            onConfirm = { onChange(filters.copy(endDate = endIso(it, zone))) },
            onDismiss = { picking = null },
            earliestDate = start,
        )
    }
}

// True below the 600dp width breakpoint.
fun invoiceBuyerOwnLine(screenWidthDp: Int): Boolean = screenWidthDp < 600
