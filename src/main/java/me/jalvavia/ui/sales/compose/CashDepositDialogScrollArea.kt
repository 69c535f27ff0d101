/*
 * Fills the scrollable middle of the cash deposit dialog inside a Column: optional warning cards
 * first, then the current keypad value and a centred hint. Every value comes from the constructor.
 * The caller supplies the certificate colours, the expired flag and whether the card is wanted,
 * and this class only lays them out. The shutoff card appears whenever shutoff is non-null. The
 * certificate card needs both showCertCard and a non-null certificateExpiry. Most sizes scale with
 * uiScale, while gap is used as given.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.data.sync.ShutoffCard
import me.jalvavia.ui.common.AppIcons

/**
 * Scroll-safe middle band: optional shutoff/cert warnings, then the keypad display and hint. [gap]
 * is the spacing between the warnings and the keypad display.
 */
internal class CashDepositDialogScrollArea(
        private val shutoff: ShutoffCard?,
        private val short: Boolean,
        private val isDark: Boolean,
        private val uiScale: Float,
        private val showCertCard: Boolean,
        private val certificateExpiry: InvoiceViewModel.CertificateExpiryState?,
        private val certBg: Color,
        private val certBorder: Color,
        private val certFg: Color,
        private val certExpired: Boolean,
        private val displayValue: androidx.compose.ui.text.AnnotatedString,
        private val displayInView: Modifier,
        private val gap: androidx.compose.ui.unit.Dp
) : @Composable (ColumnScope) -> Unit {
    /** Scroll-safe middle: advisories (if any) + the keypad display + hint. */
    @Composable
    override fun invoke(scope: ColumnScope): Unit {
        // Non-blocking warnings (shutoff / certificate).
        if (shutoff != null) ShutoffWarningCard(shutoff, short, isDark, uiScale)
        // Both checks are needed: showCertCard with a null certificateExpiry draws no card. The
        // null check also lets the lines below read expiryDate and daysLeft directly.
        if (showCertCard && certificateExpiry != null) {
            // Separates the two cards only when both are shown, so a lone certificate card starts
            // without a leading gap.
            if (shutoff != null) Spacer(modifier = Modifier.height((8 * uiScale).dp))
            // Corners, padding, icon size and spacing scale with uiScale, but the border stays a
            // fixed 1 dp.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape((12 * uiScale).dp),
                colors = CardDefaults.cardColors(containerColor = certBg),
                border = BorderStroke(1.dp, certBorder)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding((12 * uiScale).dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An expired certificate gets the error icon and any other state the warning
                    // icon. The icon has no content description and shares certFg with the text.
                    Icon(if (certExpired) AppIcons.error else AppIcons.warning, null, modifier = Modifier.size((20 * uiScale).dp), tint = certFg)
                    Spacer(modifier = Modifier.width((8 * uiScale).dp))
                    Text(
                        when {
                            // Branches are tried in order, so certExpired wins over daysLeft.
                            // Otherwise daysLeft 0 picks the today string, 1 the tomorrow string,
                            // and e.g. 5 the counted string formatted with 5 and the expiry date.
                            certExpired -> stringResource(R.string.cash_deposit_cert_expired, certificateExpiry.expiryDate)
                            certificateExpiry.daysLeft == 0 -> stringResource(R.string.cash_deposit_cert_expires_today, certificateExpiry.expiryDate)
                            certificateExpiry.daysLeft == 1 -> stringResource(R.string.cash_deposit_cert_expires_tomorrow, certificateExpiry.expiryDate)
                            else -> stringResource(R.string.cash_deposit_cert_expires_in_days, certificateExpiry.daysLeft, certificateExpiry.expiryDate)
                        },
                        color = certFg,
                        style = MaterialTheme.typography.bodySmall.uiScaled(uiScale)
                    )
                }
            }
        }

        // The gap is added when shutoff is present or showCertCard is true. With showCertCard true
        // but certificateExpiry null, no card is drawn yet the gap still appears.
        if (shutoff != null || showCertCard) {
            Spacer(modifier = Modifier.height(gap))
        }

        // Current input.
        KeypadDisplay(displayValue, uiScale, displayInView)

        // A 0,00 deposit is valid (e.g. an empty drawer).
        Spacer(modifier = Modifier.height((8 * uiScale).dp))
        // Unlike the other texts in these dialogs, this hint is an inline literal rather than a
        // stringResource lookup.
        Text(
            "Možete unijeti 0,00 € ako je kasa prazna",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall.uiScaled(uiScale),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}
