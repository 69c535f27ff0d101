package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.State
import me.jalvavia.util.log.FileLogger

// Logs an INFO line when the layout the sales page draws differs from the one
// the "Tablet" setting asks for: either the layout is held while the receipt
// dialog is open, or the setting is on but the window is too narrow.
internal suspend fun logTabletLayoutMismatch(
    tablet: Boolean,
    shown: Boolean,
    windowWidthDp: Int,
    setting: State<Boolean>
) {
    // Checks run in order: a held layout is reported before the narrow-window case, so one call
    // logs at most one line.
    val message = when {
        // The drawn layout is held while the dialog is open and differs from the current one.
        tablet != shown ->
            "[layout] Prodaja keeps the ${if (tablet) "Tablet" else "phone"} layout " +
                "while the receipt dialog is open — it would now draw the " +
                "${if (shown) "Tablet" else "phone"} one, and does when the " +
                "dialog closes (canvas „Round 23\", TB-64)"
        // The setting asks for the tablet layout, but the window is too narrow for it.
        setting.value && !tablet ->
            "[layout] Prodaja draws the phone layout — „Tablet\" is set, but the " +
                "window is ${windowWidthDp}dp wide, under 600dp (canvas „Round 23\", TB-64)"
        else -> null
    }
    // Nothing is logged when the drawn and current layouts agree and the setting is off or met.
    message?.let { FileLogger.i("InvoiceComposeActivity", it) }
}
