package me.jalvavia.ui.contacts

import me.jalvavia.data.model.Contact

/** A buyer edit-save together with its resolved save target. */
data class BuyerEditRequest(val buyer: Contact, val target: BuyerSaveTarget)
