package me.jalvavia.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.jalvavia.ui.sales.compose.InvoiceViewModel

/**
 * Amber/red strip shown while the certificate is close to expiry or expired.
 *
 *  • >7d out → amber "Sertifikat ističe za N dana (datum)"
 *  • 2–7d    → red   "Sertifikat ističe za N dana! (datum)"
 *  • 1d      → red   "…sjutra! (datum)"   • 0d → red "…danas! (datum)"   • <0 → red "…istekao! (datum)"
 */
@Composable
fun CertificateBanner(
    state: InvoiceViewModel.CertificateExpiryState?,
    modifier: Modifier = Modifier,
) {
    AnimatedVisibility(
        visible = state != null,
        modifier = modifier,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        // The content still renders during the exit animation after state turns null, so the band
        // is simply omitted then.
        if (state != null) {
            val (tone, text) = certificateBand(state.daysLeft, state.expiryDate)
            StatusBand(
                tone = tone,
                text = text,
                icon = if (tone == BandTone.RED) AppIcons.error else AppIcons.warning,
            )
        }
    }
}

/** Pure reduction of the expiry-band copy + severity (unit-testable). */
fun certificateBand(daysLeft: Int, expiryDate: String): Pair<BandTone, String> = when {
    // Order matters: each branch assumes the earlier ones failed, so the check at or below seven
    // only sees two through seven.
    daysLeft < 0 -> BandTone.RED to "Sertifikat je istekao! ($expiryDate)"
    daysLeft == 0 -> BandTone.RED to "Sertifikat ističe danas! ($expiryDate)"
    daysLeft == 1 -> BandTone.RED to "Sertifikat ističe sjutra! ($expiryDate)"
    // For example, 5 gives red "za 5 dana!", while 8 falls through to amber.
    daysLeft <= 7 -> BandTone.RED to "Sertifikat ističe za $daysLeft dana! ($expiryDate)"
    else -> BandTone.AMBER to "Sertifikat ističe za $daysLeft dana ($expiryDate)"
}
