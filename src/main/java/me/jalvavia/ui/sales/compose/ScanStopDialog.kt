/*
 * Two composables turn view-model state into short-lived UI: a red warning dialog while a
 * scan-stop message is held, and a snackbar for each barcode scan result. Both read view-model
 * state through collectAsState. Both hand clearing back to the view model, so the UI stays up
 * until it calls dismissScanStop or clearBarcodeScanFeedback.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import me.jalvavia.data.sales.ScanStopMessage
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasDialog
import me.jalvavia.ui.common.DialogAction
import me.jalvavia.ui.common.WebTone

/**
 * Dijalog zaustavljenog skeniranja: prikazuje se dok
 * [InvoiceViewModel.scanStop] drži poruku, a zatvaranje i "U redu" ga
 * uklanjaju preko [InvoiceViewModel.dismissScanStop].
 */
@Composable
fun ScanStopDialog(viewModel: InvoiceViewModel) {
    val stop: ScanStopMessage? by viewModel.scanStop.collectAsState()
    // A null message means no stop is pending, so the dialog is not composed at all.
    val s = stop ?: return
    AtlasDialog(
        title = s.title,
        onDismiss = viewModel::dismissScanStop,
        action = DialogAction(label = "U redu", onClick = viewModel::dismissScanStop),
        description = s.description,
        icon = AppIcons.warning,
        tone = WebTone.RED,
        asistentMiMaZatvoren = false,
    )
}

/** A scan's outcome ([InvoiceViewModel.barcodeScanFeedback]) as a snackbar, then cleared. */
@Composable
fun BarcodeScanSnackbar(viewModel: InvoiceViewModel, hostState: SnackbarHostState) {
    val feedback by viewModel.barcodeScanFeedback.collectAsState()
    // Keyed on feedback, so each new value restarts the effect; showSnackbar suspends until the
    // snackbar closes, and only then is the feedback cleared.
    LaunchedEffect(feedback) {
        val shown = feedback ?: return@LaunchedEffect
        hostState.showSnackbar(ToneSnackbarVisuals(shown.message, shown.isSuccess))
        viewModel.clearBarcodeScanFeedback()
    }
}
