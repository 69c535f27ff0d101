/*
 * Draws a one-row strip for the selected buyer: a status icon, a name line, an optional summary
 * line, the diplomat rate line, and either the problem text or the foreign-TIN warning, followed
 * by edit and clear buttons. Three values are worked out first and drive everything else: the
 * caller's problem string, the foreign-TIN warning and the diplomat flag. A non-null problem
 * overrides the other two, because neither the warning nor the diplomat flag is set while a
 * problem exists. Background, accent, icon and bottom text each choose from these values in their
 * own order.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.jalvavia.data.model.Contact
import me.jalvavia.data.sales.DiplomatPricing
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.BandTone
import me.jalvavia.ui.common.rememberBandColors
import me.jalvavia.ui.contacts.buyerSummaryLine
import me.jalvavia.util.foreignTinWarning

const val DIPLOMAT_LINE_CHIP = "0% · čl. 25"

const val DIPLOMAT_PAYMENT_RATE_NOTE = "PDV 0% (član 25) — cijene su umanjene za PDV"

/**
 * Strip showing the selected buyer. Tinted with the error colour when [problem] is non-null (the buyer
 * is selected but can't be invoiced). Clearing/editing always remains available even when [problem] is
 * set, so the operator has a way out.
 */

private const val DIPLOMAT_STRIP_ALPHA = 0.14f

/** Kartica diplomate prikazuje se samo kada je kupac diplomata. */
internal const val DIPLOMAT_STRIP_RATE_LINE = "PDV 0% (član 25) — cijene bez PDV-a"

@Composable
fun BuyerStrip(
    buyer: Contact,
    problem: String?,
    onClear: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Only compute the foreign TIN warning when nothing else is wrong.
    val foreignTinWarning = if (problem == null) foreignTinWarning(buyer) else null
    val warn = rememberBandColors(BandTone.AMBER)
    // Always false when a problem is present. It can still be true at the same time as a
    // foreign-TIN warning, since the two are not exclusive.
    val isDiplomat = problem == null && DiplomatPricing.isDiplomat(buyer)
    // Order of precedence is problem, then diplomat, then warning. A diplomat buyer with a
    // foreign-TIN warning gets the primary tint at DIPLOMAT_STRIP_ALPHA, not the amber fill.
    val background = when {
        problem != null -> colors.error.copy(alpha = 0.08f)
        isDiplomat -> colors.primary.copy(alpha = DIPLOMAT_STRIP_ALPHA)
        foreignTinWarning != null -> warn.fill
        else -> colors.primary.copy(alpha = 0.08f)
    }
    // Has no diplomat branch. In that same diplomat-plus-warning case the background is
    // primary-tinted while the accent is amber.
    val accent = when {
        problem != null -> colors.error
        foreignTinWarning != null -> warn.glyph
        else -> colors.primary
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(background)
            .padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Follows the same order as the accent, so the icon and its tint always agree.
        Icon(
            imageVector = when {
                problem != null -> AppIcons.error
                foreignTinWarning != null -> AppIcons.warning
                else -> AppIcons.person
            },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accent,
        )
        // Weight 1 takes all width the buttons leave free. The buttons therefore stay at the
        // trailing edge and long text ellipsizes instead of pushing them off.
        Column(modifier = Modifier.weight(1f)) {
            val name = buildAnnotatedString {
                withStyle(SpanStyle(color = colors.onSurfaceVariant)) {
                    // Only the prefix changes for diplomats. The buyer name itself is always set
                    // in semibold.
                    append(if (isDiplomat) "Diplomata: " else "Kupac: ")
                }
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(buyer.name) }
            }
            Text(
                name,
                fontSize = 14.sp,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val line = buyerSummaryLine(buyer)
            // Skipping an empty summary avoids an empty 12sp line that would still take up
            // vertical space.
            if (line.isNotEmpty()) {
                Text(
                    line,
                    fontSize = 12.sp,
                    color = colors.onSurfaceVariant,
                    lineHeight = 16.sp,
                    maxLines = if (isDiplomat) 2 else 1, // diplomat: 2 reda
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // isDiplomat already requires problem to be null, so this rate line never appears
            // beside an error message.
            if (isDiplomat) {
                Text(
                    DIPLOMAT_STRIP_RATE_LINE,
                    fontSize = 12.sp,
                    color = colors.onSurface,
                    lineHeight = 16.sp,
                )
            }
            // At most one of the two messages shows. The warning is computed only when the problem
            // is null, so the else branch is reached only then.
            if (problem != null) {
                Text(
                    "$problem — ispravite partnera ili uklonite kupca",
                    fontSize = 12.sp,
                    color = colors.error,
                    lineHeight = 16.sp,
                )
            } else if (foreignTinWarning != null) {
                Text(
                    foreignTinWarning,
                    fontSize = 12.sp,
                    color = warn.ink,
                    lineHeight = 16.sp,
                )
            }
        }
        // Edit and clear stay enabled in every state, including when a problem is set.
        TextButton(onClick = onEdit, contentPadding = PaddingValues(horizontal = 8.dp)) {
            Text("Uredi", fontSize = 14.sp)
        }
        IconButton(onClick = onClear) {
            Icon(AppIcons.close, contentDescription = "Ukloni kupca", modifier = Modifier.size(20.dp), tint = colors.onSurfaceVariant)
        }
    }
}
