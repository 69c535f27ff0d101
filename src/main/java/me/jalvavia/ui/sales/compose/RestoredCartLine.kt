/*
 * Draws the banner and the tag that mark a restored cart, and runs the undo snackbar after a cart
 * is emptied. RestoredCartLine and RestoredCartTag only display state and pass the empty request
 * out through the onEmpty callback. EmptiedCartUndo watches the view model's emptiedCartNotice and
 * shows one snackbar for each non-null notice. It then calls back either undoEmptiedCart or
 * dismissEmptiedCart. The label strings come from plain functions, so they can be built outside
 * composition.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.withTimeoutOrNull
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.util.countMe

/**
 * The undo window for an emptied cart, in milliseconds.
 */
const val EMPTIED_CART_UNDO_MILLIS = 5_000L

/**
 * The informational line shown after a previously saved cart is restored, telling
 * the cashier when it was saved and offering an action to empty it.
 */
@Composable
fun RestoredCartLine(savedAt: String, onEmpty: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, short: Boolean = false) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier
            .fillMaxWidth()
            .background(colorScheme.primary.copy(alpha = 0.08f))
            .padding(start = 16.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The short form leaves out the icon. The text's weight(1f) takes the space that remains,
        // so a long label is cut to one ellipsized line and the button stays visible.
        if (!short) Icon(AppIcons.restored, null, Modifier.size(20.dp), tint = colorScheme.primary)
        Text(
            restoredCartLineText(savedAt, short),
            Modifier.weight(1f), color = colorScheme.onSurface, fontSize = 14.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The click goes straight to onEmpty with no confirmation step here; enabled set to false
        // only greys the button out.
        TextButton(onClick = onEmpty, enabled = enabled) { Text("ISPRAZNI KORPU", fontWeight = FontWeight.SemiBold) }
    }
}

/** The restored-cart label text; the short form leaves out the "korpa od" wording. */
fun restoredCartLineText(savedAt: String, short: Boolean): String =
    if (short) "Vraćeno $savedAt" else "Vraćena korpa od $savedAt"

/** Compact restored-cart label with a small icon. */
@Composable
fun RestoredCartTag(savedAt: String, modifier: Modifier = Modifier) {
    val colorScheme = MaterialTheme.colorScheme
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(AppIcons.restored, null, Modifier.size(13.dp), tint = colorScheme.primary)
        // This uses the same wording as restoredCartLineText(savedAt, false) but builds the string
        // inline.
        Text(
            "Vraćena korpa od $savedAt", color = colorScheme.onSurfaceVariant, fontSize = 12.sp,
            lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The snackbar copy for an emptied cart, including its line count.
 */
internal fun emptiedCartMessage(lines: Int): String =
    "Korpa ispražnjena · ${countMe(lines, "stavka", "stavke", "stavki")}"

/**
 * Shows the undo snackbar for an emptied cart ([InvoiceViewModel.emptiedCartNotice]) on
 * [hostState]. Tapping VRATI restores the cart; otherwise the notice is dismissed once
 * the snackbar goes away or the undo window runs out.
 */
@Composable
fun EmptiedCartUndo(viewModel: InvoiceViewModel, hostState: SnackbarHostState) {
    // Each new notice value recomposes this function and restarts the effect below, which is keyed
    // on it.
    val notice by viewModel.emptiedCartNotice.collectAsState()
    // If the notice changes while a snackbar is waiting, this effect is cancelled, so neither undo
    // nor dismiss is called for the older notice.
    LaunchedEffect(notice) {
        // A null notice means nothing is pending, so the host is left as it is.
        val shown = notice ?: return@LaunchedEffect
        // showSnackbar waits behind any snackbar already showing, so that one is closed first to
        // start the undo window right away.
        hostState.currentSnackbarData?.dismiss()
        // The snackbar itself waits indefinitely; the timeout closes the undo window.
        val result = withTimeoutOrNull(EMPTIED_CART_UNDO_MILLIS) {
            hostState.showSnackbar(
                message = emptiedCartMessage(shown.lineCount),
                actionLabel = "VRATI",
                duration = SnackbarDuration.Indefinite,
            )
        }
        // If the cashier taps VRATI at 3 s, the result is ActionPerformed and the cart is
        // restored. If there is no tap by 5 s, the result is null. A null result or Dismissed
        // hands back the exact notice that was shown.
        if (result == SnackbarResult.ActionPerformed) viewModel.undoEmptiedCart()
        else viewModel.dismissEmptiedCart(shown)
    }
}
