package me.jalvavia.ui.contacts

import me.jalvavia.util.log.FileLogger

/**
 * Logs which layout was picked and the width it was picked for, unless it is one column.
 */
private suspend fun logLayout(
    layout: PartnerFormLayout,
    widthDp: Int,
) {
    // One-column picks write nothing; every other layout logs its width.
    if (layout != PartnerFormLayout.ONE_COLUMN) FileLogger.i("ContactFormScreen", "layout: $layout at $widthDp dp wide")
}
