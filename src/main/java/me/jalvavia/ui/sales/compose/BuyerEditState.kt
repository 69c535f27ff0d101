/*
 * Holds as Compose snapshot state the buyer being edited, its origin and the notice kept for the
 * payment drawer.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.contacts.BuyerEditNotice

class BuyerEditState {
    var editing: Pair<Contact, BuyerEditOrigin>? by mutableStateOf(null)
        private set
    var paymentNotice: BuyerEditNotice? by mutableStateOf(null)
        private set

    fun open(buyer: Contact, origin: BuyerEditOrigin) {
        editing = buyer to origin
        // Opening a new edit drops any notice left from an earlier one, so the drawer does not
        // show an earlier result.
        paymentNotice = null
    }

    fun close() { editing = null }

    fun clearPaymentNotice() { paymentNotice = null }

    internal fun showInPayment(notice: BuyerEditNotice) { paymentNotice = notice }
}
