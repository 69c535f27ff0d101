package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.data.sync.DayWord
import me.jalvavia.data.sync.ShutoffCard
import me.jalvavia.data.sync.ShutoffCompactLine
import me.jalvavia.data.sync.ShutoffReason
import me.jalvavia.data.sync.ShutoffTitle
import me.jalvavia.data.sync.ShutoffTone
import me.jalvavia.data.sync.dayWord
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.DialogCard
import me.jalvavia.ui.common.ScrimDialog
import me.jalvavia.ui.common.boldAmountText
import me.jalvavia.ui.common.isShortDialogScreen
import me.jalvavia.util.log.FileLogger
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Inclusive threshold: 15 days left shows the certificate notice, 16 does not.
 */
private const val CERT_WARNING_DAYS = 15

/**
 * Keypad dialog for entering a cash deposit; [onConfirm] receives the entered amount.
 *
 * Optionally shows a certificate-expiry notice ([certificateExpiry]) and a shutoff notice
 * ([shutoff]), and offers [onCancelSale] when given.
 */
@Composable
fun CashDepositDialog(
    onConfirm: (BigDecimal) -> Unit,
    onDismiss: () -> Unit,
    allowDefer: Boolean = true,
    maxWidth: Dp? = null,
    uiScale: Float = 1f,
    certificateExpiry: InvoiceViewModel.CertificateExpiryState? = null,
    onCancelSale: (() -> Unit)? = null,
    shutoff: ShutoffCard? = null,
) {
    // Entry starts empty and survives recomposition; it resets only when the dialog leaves
    // composition.
    val entryState = remember { mutableStateOf(KeypadEntry("")) }
    var entry by entryState
    // Recomputed from entry on every recomposition rather than stored.
    val deposit = euroEntryDisplay(entry)

    val displayInView = rememberInViewWhileTyping(entry)

    // Warning palette, with dark-mode variants picked by surface luminance.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // Light mode uses a solid light fill; dark mode uses the warning colour at 10% alpha so the
    // surface shows through.
    val warningContainer = if (isDark) AtlasColors.warning.copy(alpha = 0.1f) else AtlasColors.warningLight
    val warningBorder =
        (if (isDark) AtlasColors.warningDark.copy(alpha = 0.5f) else AtlasColors.warning.copy(alpha = 0.4f))
    val warningText = if (isDark) AtlasColors.warningDark else AtlasColors.warningText

    // Certificate notice: shown within CERT_WARNING_DAYS of expiry, in error tones once expired.
    val certExpiry = certificateExpiry
    // daysLeft of 0 is not expired and keeps the warning palette; only -1 and below switch to
    // error colours.
    val isExpired = certExpiry != null && certExpiry.daysLeft < 0
    // Expired certificates also pass this check because any negative daysLeft is at most
    // CERT_WARNING_DAYS, so the card stays visible after expiry.
    val showCertExpiryCard = certExpiry != null && certExpiry.daysLeft <= CERT_WARNING_DAYS
    val certWarningText = if (isExpired) MaterialTheme.colorScheme.error else warningText
    val certWarningContainer = if (isExpired) {
        MaterialTheme.colorScheme.error.copy(alpha = if (isDark) 0.1f else 0.08f)
    } else {
        warningContainer
    }
    val certWarningBorder = if (isExpired) {
        MaterialTheme.colorScheme.error.copy(alpha = 0.4f)
    } else {
        warningBorder
    }

    // Drives both the section gap and whether ShutoffWarningCard shows the two-line or the full
    // layout; for example, uiScale 1.5 gives an 18 dp gap when compact and 30 dp otherwise.
    val compact = isShortDialogScreen()
    // Gap between sections, tighter on short screens.
    val verticalSp = ((if (compact) 12 else 20) * uiScale).dp

    // Log which shutoff hint is shown and in which layout.
    if (shutoff != null) {
        // Keyed on reason, tone and compact only, so the line is logged once per distinct
        // combination; recomposition with the same keys does not log again, and a change of source
        // alone does not either.
        LaunchedEffect(shutoff.reason, shutoff.tone, compact) {
            FileLogger.i(
                "CashDepositDialog",
                "deposit hint shown: shutoff ${shutoff.reason}, " +
                    "tone ${shutoff.tone.name.lowercase()}, " +
                    "${if (compact) "two-line card" else "full card"}, from ${shutoff.source.name.lowercase()}",
            )
        }
    }

    ScrimDialog(onDismiss, allowDefer) {
        DialogCard(maxWidth, uiScale) {
            CashDepositDialogPane(
                uiScale = uiScale,
                allowDefer = allowDefer,
                onDismiss = onDismiss,
                gap = verticalSp,
                onCancelSale = onCancelSale,
                short = compact,
                onConfirm = onConfirm,
                shutoff = shutoff,
                isDark = isDark,
                showCertCard = showCertExpiryCard,
                certificateExpiry = certExpiry,
                certBg = certWarningContainer,
                certBorder = certWarningBorder,
                displayValue = deposit,
                displayInView = displayInView,
                certExpired = isExpired,
                certFg = certWarningText,
                entryDelegate = entryState,
            )()
        }
    }
}

/**
 * Parses [text] as a deposit amount rounded half-up to two decimals; unparseable text gives zero.
 */
fun depositAmount(text: String): BigDecimal =
    (text.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)

/**
 * Shutoff/license warning card. The tone picks the palette and the leading glyph: red shows
 * the error icon, amber the warning icon. When [compact] is true the card shows the title and
 * a single compact line; otherwise the title, the reason body and, if present, a hairline
 * followed by the amount line.
 */
@Composable
internal fun ShutoffWarningCard(
    card: ShutoffCard,
    compact: Boolean,
    isDark: Boolean,
    uiScale: Float,
) {
    val scheme = MaterialTheme.colorScheme
    // Red = serious, Amber = warning; each with a dark-mode variant.
    val red = card.tone == ShutoffTone.RED
    // Branch order matters: red is tested before isDark, so a red card in dark mode takes
    // scheme.error rather than the amber dark colour.
    val fg = when {
        red && isDark -> scheme.error
        red -> AtlasColors.redDark
        isDark -> AtlasColors.warningDark
        else -> AtlasColors.warningText
    }
    val container = when {
        red && isDark -> scheme.error.copy(alpha = 0.1f)
        red -> AtlasColors.redLight
        isDark -> AtlasColors.warning.copy(alpha = 0.1f)
        else -> AtlasColors.warningLight
    }
    val border = when {
        // Red borders use scheme.error in both modes, with 0.5 alpha in dark and 0.4 in light.
        red -> scheme.error.copy(alpha = if (isDark) 0.5f else 0.4f)
        isDark -> AtlasColors.warningDark.copy(alpha = 0.5f)
        else -> AtlasColors.warning.copy(alpha = 0.4f)
    }
    // Hairline tint: the tone's accent colour at low alpha.
    val ruleColor = (
        if (red) scheme.error else if (isDark) AtlasColors.warningDark else AtlasColors.warning
        ).copy(alpha = 0.3f)

    // As an expression this when must cover every ShutoffTitle case. DebtInDays picks the singular
    // string only when dayWord returns DAN.
    val title = when (val cardTitle = card.title) {
        is ShutoffTitle.DebtInDays -> stringResource(
            if (dayWord(cardTitle.days) == DayWord.DAN) R.string.shutoff_debt_in_days_one
            else R.string.shutoff_debt_in_days,
            cardTitle.days,
            card.dateDisplay,
        )
        ShutoffTitle.DebtTomorrow -> stringResource(R.string.shutoff_debt_tomorrow, card.dateDisplay)
        ShutoffTitle.DebtToday -> stringResource(R.string.shutoff_debt_today, card.dateDisplay)
        ShutoffTitle.LicenseUntil -> stringResource(R.string.shutoff_license_until, card.dateDisplay)
        ShutoffTitle.LicenseToday -> stringResource(R.string.shutoff_license_today, card.dateDisplay)
    }

    // Title: titleSmall in bold.
    val titleStyle = MaterialTheme.typography.titleSmall.uiScaled(uiScale).copy(
        fontWeight = FontWeight.Bold,
    )
    // Body lines: bodySmall.
    val bodyStyle = MaterialTheme.typography.bodySmall.uiScaled(uiScale)

    // Corner radius and padding scale with uiScale; the 1 dp border does not.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = container),
        border = BorderStroke(1.dp, border),
        shape = RoundedCornerShape(12.dp * uiScale),
    ) {
        // Top-align so the leading glyph holds the first text line as the title wraps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp * uiScale),
            verticalAlignment = Alignment.Top,
        ) {
            // Red shutoffs lead with the error glyph; amber keeps the warning triangle.
            Icon(
                if (red) AppIcons.error else AppIcons.warning,
                contentDescription = null,
                tint = fg,
                modifier = Modifier.size(20.dp * uiScale),
            )
            Spacer(Modifier.width(8.dp * uiScale))
            // Weight 1 gives the text column whatever width remains after the 20 dp icon and 8 dp
            // gap, so long titles wrap instead of pushing the card wider.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(title, style = titleStyle, color = fg)
                if (compact) {
                    // Single compact line; amounts are shown in bold.
                    val body = card.compactLine.let { line ->
                        when (line) {
                            is ShutoffCompactLine.DebtAmount -> boldAmountText(
                                stringResource(R.string.shutoff_compact_debt, line.amount),
                                line.amount,
                            )
                            is ShutoffCompactLine.Amount -> boldAmountText(line.text, card.debtAmount.orEmpty())
                            // No amount belongs to this line, so it is plain text with nothing in
                            // bold.
                            ShutoffCompactLine.ContactDistributor ->
                                AnnotatedString(
                                    stringResource(R.string.shutoff_contact_distributor),
                                )
                        }
                    }
                    Text(body, style = bodyStyle, color = fg)
                } else {
                    // Any reason other than DEBT falls back to the license body.
                    Text(
                        stringResource(
                            if (card.reason == ShutoffReason.DEBT) R.string.shutoff_debt_body
                            else R.string.shutoff_license_body,
                        ),
                        style = bodyStyle,
                        color = fg,
                    )
                    // Without an amount line the full card ends at the body text, with no
                    // hairline.
                    card.amountLine?.let { amountLine ->
                        // 4 dp gap above and below the 1 dp hairline.
                        Spacer(Modifier.height(4.dp * uiScale))
                        // Thickness stays 1 dp at every uiScale, while the spacers around it
                        // scale.
                        HorizontalDivider(thickness = 1.dp, color = ruleColor)
                        Spacer(Modifier.height(4.dp * uiScale))
                        // Amount line with the debt amount in bold.
                        Text(
                            boldAmountText(amountLine, card.debtAmount.orEmpty()),
                            style = bodyStyle,
                            color = fg,
                        )
                    }
                }
            }
        }
    }
}
