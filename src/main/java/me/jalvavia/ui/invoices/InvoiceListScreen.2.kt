package me.jalvavia.ui.invoices

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceTab
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.WebTone
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.parseIsoInstant
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId

// Shown below the list when loading the next page failed; offers a retry.
@Composable
private fun NextPageFailedFooter(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(WebTone.AMBER.c500.copy(alpha = 0.1f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon has no content description because the text next to it carries the message.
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
    // Inner lists are mutable so later invoices can be appended to the last group in place.
    val out = mutableListOf<Pair<String, MutableList<InvoiceListResponse>>>()
    for (inv in invoices) {
        // An invoice whose timestamp yields no date goes under "Bez datuma" instead of being
        // dropped.
        val date = parseIsoInstant(inv.listDatetime, zone)?.atZone(zone)?.toLocalDate()
        val title = when {
            date == null -> "Bez datuma"
            // `today` is compared against dates taken in `zone`, so a passed-in value must be a
            // day in that same zone.
            date == today -> "Danas"
            date == today.minusDays(1) -> "Juče"
            else -> "${DayNames[date.dayOfWeek]}, ${formatDocDate(date)}"
        }
        // Only a run of adjacent invoices shares a header. If the input is not ordered by day, the
        // same title can appear in more than one group.
        if (out.lastOrNull()?.first == title) out.last().second += inv
        else out += title to mutableListOf(inv)
    }
    return out
}

@Composable
private fun DayHeader(title: String, group: List<InvoiceListResponse>?, tab: InvoiceTab) {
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
        // Without a group, the header shows only the title, with no count or total.
        if (group != null) {
            // Prices are summed as BigDecimal starting from ZERO, so an empty group shows a zero
            // total. For example, 12.5 and 7.5 give 20.0 beside the count label for 2.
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
