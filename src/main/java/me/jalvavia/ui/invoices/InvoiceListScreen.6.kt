package me.jalvavia.ui.invoices

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.util.parseIsoInstant

val INVOICE_FILTER_METHODS = listOf("CASH", "CARD", "WARES", "GIRO", "OTHER")

/** Removable value chip for an active filter; clicking it calls [onRemove]. */
@Composable
private fun RemovableChip(label: String, onRemove: () -> Unit) {
    // One color pair serves the fill, text and icon tint, so they always contrast as a primary
    // button does.
    val colors = themedPrimaryButtonColors()
    // Modifier order matters: clip precedes background and clickable, so the fill and ripple
    // follow the pill shape (50 percent corners). Padding comes last, so the padded area is
    // clickable too.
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
        // A single line keeps long labels from growing past the fixed 34dp height.
        Text(
            label,
            color = colors.contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // Including the label lets screen readers tell several chips apart.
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
private fun startIso(day: LocalDate, zone: ZoneId): String =
    day.atStartOfDay(zone).toInstant().toString()

/** [day] 23:59:59 in [zone] → UTC ISO instant. */
private fun endIso(day: LocalDate, zone: ZoneId): String =
    day.atTime(23, 59, 59).atZone(zone).toInstant().toString()
