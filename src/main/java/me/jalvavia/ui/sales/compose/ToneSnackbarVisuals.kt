package me.jalvavia.ui.sales.compose

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

/** Snackbar visuals that carry whether the message reports a success or a failure. */
class ToneSnackbarVisuals(
    override val message: String,
    val success: Boolean,
) : SnackbarVisuals {
    /**
     * With no action and no dismiss button, the message only leaves after the short timeout.
     */
    override val actionLabel: String? = null
    override val withDismissAction: Boolean = false
    override val duration: SnackbarDuration = SnackbarDuration.Short
}
