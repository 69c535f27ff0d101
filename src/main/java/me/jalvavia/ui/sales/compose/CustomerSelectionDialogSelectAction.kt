package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Contact

// Click action of a single customer row.
internal class CustomerSelectionDialogSelectAction(
    private val onCustomerSelected: (Contact) -> Unit,
    private val customer: Contact,
) : () -> Unit {
    override fun invoke() {
        // The customer is fixed when the action is built, so each row keeps its own action.
        onCustomerSelected(customer)
    }
}
