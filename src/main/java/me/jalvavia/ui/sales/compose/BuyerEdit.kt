/*
 * Shows the buyer edit dialog while a BuyerEditState holds a contact. After an edit it closes the
 * state, passes the updated contact on, and turns the outcome into a notice, which is kept in the
 * state for the payment drawer or otherwise shown as a snackbar.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.contacts.BuyerEditOutcome
import me.jalvavia.ui.contacts.buyerEditNotice

/**
 * Remembers the state of the buyer editor. The result of an edit is reported where it was
 * started: from the Payment Details drawer as the state's payment notice, from anywhere else
 * as a snackbar.
 */
@Composable
fun rememberBuyerEditState(): BuyerEditState = remember { BuyerEditState() }

@Composable
fun BuyerEditHost(
    state: BuyerEditState,
    snackbarHostState: SnackbarHostState,
    onBuyerEdited: (updated: Contact) -> Unit,
) {
    // Scope for launching the suspending showSnackbar calls from the edit callback.
    val scope = rememberCoroutineScope()
    // Composes nothing when no edit is open, and because editing is snapshot state, opening one
    // recomposes this host.
    val (contact, origin) = state.editing ?: return
    EditBuyerFormDialog(
        buyer = contact,
        onDismiss = { state.close() },
        onEdited = { updated, outcome ->
            state.close()
            onBuyerEdited(updated)
            val notice = buyerEditNotice(outcome) ?: return@EditBuyerFormDialog
            if (origin == BuyerEditOrigin.PAYMENT_DETAILS) {
                state.showInPayment(notice)
                return@EditBuyerFormDialog
            }
            scope.launch {
                // Warnings show the title and any detail on separate lines for a long duration,
                // while other notices show only the title with success styling.
                if (notice.warning) {
                    snackbarHostState.showSnackbar(
                        message = listOfNotNull(notice.title, notice.detail).joinToString("\n"),
                        duration = SnackbarDuration.Long,
                    )
                } else {
                    snackbarHostState.showSnackbar(
                        ToneSnackbarVisuals(message = notice.title, success = true),
                    )
                }
            }
        },
    )
}
