/*
 * Provides two status pill lambdas for the storno sheets: slate monospace for the stornoed state
 * and rose for storno.
 */
package me.jalvavia.ui.invoices

import androidx.compose.runtime.Composable
import me.jalvavia.ui.common.TonePill
import me.jalvavia.ui.common.WebTone

internal object StornoSheetsLambdas {
    val stornoedPill: @Composable () -> Unit = { TonePill("STORNIRANO", WebTone.SLATE, monospace = true) }

    val stornoPill: @Composable () -> Unit = { TonePill("STORNO", WebTone.ROSE) }
}
