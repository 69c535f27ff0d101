package me.jalvavia.ui.invoices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.atlasListCardHairline
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.parseIsoInstant
import java.math.BigDecimal
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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
    val colorScheme = MaterialTheme.colorScheme
    // Pending for at least 24 hours since the last sync attempt counts as stuck.
    val stuck = invoice.status == "PENDING_SYNC" &&
        invoice.lastAttemptAt?.let { (System.currentTimeMillis() - it) / 3_600_000.0 >= 24 } ?: false

    val instant = parseIsoInstant(invoice.listDatetime, zone)
    // A missing or unparseable datetime shows a dash instead of a time.
    val time = instant?.atZone(zone)?.format(DateTimeFormatter.ofPattern("HH:mm")) ?: "—"
    // An empty name counts as no name, and so does any name when showCustomer is false.
    val effectName = invoice.displayCustomerName.takeIf { showCustomer && it.isNotEmpty() }
    // When the screen width calls for it, the buyer goes on its own line instead of the meta line.
    val buyerOnOwnLine = effectName != null && invoiceBuyerOwnLine(LocalConfiguration.current.screenWidthDp)
    // Null when the buyer gets its own line, so the name is never shown twice.
    val customerLabel = effectName.takeIf { !buyerOnOwnLine }
    // listOfNotNull drops absent parts and blank table names. If nothing is left, the result is
    // the empty string.
    val metaText = listOfNotNull(
        customerLabel,
        invoice.tableName?.takeIf { it.isNotBlank() },
        if (invoice.invType == "SUMMARY") "Sumarni" else null,
    ).joinToString(" · ")
    // Flat rows never get the hairline border.
    val hairline = !flat && atlasListCardHairline(isTabletScreen(), AtlasFormColors.isDark())

    // Flat rows skip the clip and the background, and they use wider horizontal padding below.
    val cardModifier = Modifier.fillMaxWidth()
        .then(if (flat) Modifier else Modifier.clip(RoundedCornerShape(14.dp)).background(colorScheme.surfaceVariant))
        .then(if (hairline) Modifier.border(1.dp, AtlasFormColors.divider, RoundedCornerShape(14.dp)) else Modifier)

    // Clickable comes before padding, so taps on the padded edges still open the invoice.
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
            // Weight lets the number take the leftover width and ellipsize, so the total beside it
            // is never cut.
            Text(
                text = buildAnnotatedString {
                    append(invoice.shortInvoiceNumber)
                    // The day span overrides the monospace family and the size, so only the number
                    // uses the fixed-width font.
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
            // Null payment methods are passed on as an empty list.
            PaymentLabel(invoice.paymentMethods ?: emptyList())
            // The leading separator is added only when there is meta text, so an empty meta line
            // shows no stray "·".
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
                outboxStuck = stuck,
            )
        }
        // Buyer on its own line when it was left out of the meta line.
        if (buyerOnOwnLine && effectName != null) {
            Text(
                text = effectName,
                fontSize = 13.sp,
                color = colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        invoice.syncError?.let { err ->
            Text(
                text = err,
                fontSize = 12.sp,
                color = colorScheme.error,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The retry button needs three things: a rejected or stuck invoice, an outbox id, and a
        // retry callback. If any is missing, nothing is drawn.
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
