package me.jalvavia.ui.sales.compose

/** Publish the certificate-expiry [banner] state. */
internal fun InvoiceViewModel.showCertificateExpiry(banner: InvoiceViewModel.CertificateExpiryState) {
    // Replaces any previous banner, so the last published state wins.
    _certificateExpiry.value = banner
}
