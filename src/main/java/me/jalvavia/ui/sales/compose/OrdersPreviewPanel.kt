/*
 * Shows a collapsible summary of open orders. The header shows the order count and a summed total.
 * Expanding it shows the orders, newest first, through OrdersPreviewAnimatedContent. Each OrderRow
 * is its own card with separate, order-keyed state for expanding its lines and for switching
 * between the short and full invoice number. OrderLineRow draws one line item, and shortInvoiceRef
 * derives the short "#segment" form of a number. Every padding, spacer and icon size is multiplied
 * by uiScale, so a value of 1.5 turns a 10dp padding into 15dp.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.invoice.InvoiceLineItem
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.OrderStamp
import java.math.BigDecimal

/**
 * The panel's own expanded flag starts collapsed and lives in remember. It survives recomposition
 * and is not reset when the orders list changes.
 */
@Composable
fun OrdersPreviewPanel(
    orders: List<InvoiceListResponse>,
    modifier: Modifier = Modifier,
    uiScale: Float = 1f,
) {
    // An empty list draws nothing at all, not even the header. So the fold below always has at
    // least one order to sum.
    if (orders.isEmpty()) return

    // Header drži broj otvorenih narudžbina i ukupan iznos.
    // Klik na celo zaglavlje radi ekspand/kolaps; chevron pokazuje smer.
    var expanded by remember { mutableStateOf(false) }
    // The chevron turns 180 degrees while expanded, so the same expandMore icon points up when
    // open and down when closed.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "orders_preview_chevron",
    )
    // The total is summed as BigDecimal starting from zero. It is recomputed on every
    // recomposition rather than remembered.
    val total = orders.fold(BigDecimal.ZERO) { acc, order ->
        acc.add(BigDecimal.valueOf(order.totalPrice))
    }
    // Najnovije narudžbine na vrhu.
    val sortedOrders = remember(orders) {
        // A null issueDatetime becomes an empty string, which sorts last in descending order. This
        // is plain string comparison, so newest-first holds only for fixed-width, year-first
        // timestamps. sortedByDescending is stable, so orders with equal stamps keep their input
        // order.
        orders.sortedByDescending { it.issueDatetime.orEmpty() }
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
    ) {
        Column(modifier = Modifier.padding((10 * uiScale).dp)) {
            // The whole header row is the click target. Flipping expanded drives both the chevron
            // rotation and the AnimatedVisibility below.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = AppIcons.receipt,
                        contentDescription = null,
                        modifier = Modifier.height((20 * uiScale).dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // The count is orders.size, so it includes orders that have no lines.
                    Text(
                        text = "Otvorene narudžbine (${orders.size})",
                        modifier = Modifier.padding(start = (8 * uiScale).dp),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = CurrencyFormatter.format(total),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.width((6 * uiScale).dp))
                    // The content description follows the state, so accessibility services
                    // announce the action a tap will perform.
                    Icon(
                        imageVector = AppIcons.expandMore,
                        contentDescription = if (expanded) "Sakrij" else "Prikaži",
                        modifier = Modifier
                            .height((22 * uiScale).dp)
                            .rotate(rotation),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The list is composed only while expanded or animating closed. It receives the
            // remembered sortedOrders, not the raw input.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                // The rows, keyed by order id, scroll once they pass the height cap.
                with(OrdersPreviewAnimatedContent(uiScale, sortedOrders)) { Content() }
            }
        }
    }
}

/**
 * Draws one order as a card: the total and timestamp are always visible, and the invoice number
 * and lines are revealed on expand.
 */
@Composable
internal fun OrderRow(order: InvoiceListResponse, uiScale: Float) {
    val items = order.invoiceLines.orEmpty()
    val hasItems = items.isNotEmpty()
    // Lokalni expand state po redu — podrazumevano zatvoren.
    var expanded by remember(order.id) { mutableStateOf(false) }
    // Toggle za prikazan broj narudžbine — default short ("#0003").
    var showFullNumber by remember(order.id) { mutableStateOf(false) }
    // This row's chevron uses the same 0/180 rotation as the panel header, driven by the row's own
    // expanded flag.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "order_row_chevron",
    )
    // When open, the card gets a translucent surfaceVariant fill and a thicker 1.5dp primary
    // border. When closed, it uses plain surface with a 1dp outlineVariant border. Border widths
    // ignore uiScale.
    val containerColor = if (expanded) {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    } else {
        MaterialTheme.colorScheme.surface
    }
    val borderColor = if (expanded) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
    } else {
        MaterialTheme.colorScheme.outlineVariant
    }
    val borderWidth = if (expanded) 1.5.dp else 1.dp

    // Taps are ignored when the order has no lines. Such an order never expands, so its invoice
    // number line is also never shown.
    Card(
        onClick = { if (hasItems) expanded = !expanded },
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = BorderStroke(borderWidth, borderColor),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = (10 * uiScale).dp, vertical = (8 * uiScale).dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = CurrencyFormatter.format(BigDecimal.valueOf(order.totalPrice)),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The timestamp text is left out entirely when OrderStamp.format returns null.
                    OrderStamp.format(order.issueDatetime)?.let { stamp ->
                        Text(
                            text = stamp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The chevron appears only when there is something to expand, matching the
                    // onClick guard.
                    if (hasItems) {
                        Spacer(Modifier.width((6 * uiScale).dp))
                        Icon(
                            imageVector = AppIcons.expandMore,
                            contentDescription = if (expanded) "Sakrij stavke" else "Prikaži stavke",
                            modifier = Modifier
                                .height((18 * uiScale).dp)
                                .rotate(rotation),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                Column {
                    // Toggle linija — 1-klik switch između kratkog sufiksa (#0003) i celog broja.
                    order.invoiceNumber?.takeIf { it.isNotBlank() }?.let { number ->
                        val shortRef = shortInvoiceRef(number)
                        // When shortInvoiceRef returns the input unchanged, the full number is
                        // always shown and the click is disabled. For example, "A/0003/B" shortens
                        // to "#0003" and can be tapped to show the full number, while "12345"
                        // stays as is and cannot be tapped.
                        val hasShortVariant = shortRef != number
                        val displayed = if (showFullNumber || !hasShortVariant) number else shortRef
                        Spacer(Modifier.height((4 * uiScale).dp))
                        Text(
                            text = displayed,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = hasShortVariant) { showFullNumber = !showFullNumber }
                                .padding(vertical = (2 * uiScale).dp),
                        )
                    }
                    // Expanding requires lines, but the same order id may later arrive with its
                    // lines empty while the row is still open. This guard then drops the divider
                    // and its spacing.
                    if (items.isNotEmpty()) {
                        Spacer(Modifier.height((6 * uiScale).dp))
                        HorizontalDivider(
                            color = MaterialTheme.colorScheme.outlineVariant,
                            thickness = 1.dp,
                        )
                        Spacer(Modifier.height((6 * uiScale).dp))
                    }
                    items.forEachIndexed { itemIdx, item ->
                        OrderLineRow(item, uiScale)
                        val hasNote = !item.note.isNullOrBlank()
                        // A spacer follows every line except the last. The last line also gets one
                        // when it has a note. For example, with three note-less lines, spacers
                        // follow only the first and second.
                        if (itemIdx < items.lastIndex || hasNote) {
                            Spacer(Modifier.height((4 * uiScale).dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * The name column takes weight 1f, so the price keeps its natural width at the right edge and long
 * names wrap within two lines.
 */
@Composable
internal fun OrderLineRow(item: InvoiceLineItem, uiScale: Float) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Količina boldirana, ostatak reda običnim fontom.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        // The quantity passes through cartQuantity before the × sign is added, and
                        // only this part is bold.
                        append("${cartQuantity(item.quantity)}×")
                    }
                    append(" ${item.name}")
                },
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
            // Notes made only of whitespace are treated as absent. Any other note is shown exactly
            // as stored, without trimming.
            val trimmedNote = item.note?.takeIf { it.isNotBlank() }
            if (trimmedNote != null) {
                Text(
                    text = trimmedNote,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontStyle = FontStyle.Italic,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.width((8 * uiScale).dp))
        // The per-line amount shown is priceAfterVat, while the card header shows the order's
        // totalPrice.
        Text(
            text = CurrencyFormatter.format(BigDecimal.valueOf(item.priceAfterVat)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Splits on "/" and returns the second segment prefixed with "#". Any further segments are
 * ignored: "A/0003" and "A/0003/B" both give "#0003". With no slash, or a blank second segment as
 * in "A//B", the input comes back unchanged. OrderRow relies on that unchanged result to tell that
 * no short form exists.
 */
internal fun shortInvoiceRef(invoiceNumber: String): String {
    val parts = invoiceNumber.split("/")
    return if (parts.size >= 2 && parts[1].isNotBlank()) "#${parts[1]}" else invoiceNumber
}
