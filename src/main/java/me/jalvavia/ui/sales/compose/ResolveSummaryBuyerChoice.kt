package me.jalvavia.ui.sales.compose

import kotlin.Pair

import me.jalvavia.data.model.Contact
import me.jalvavia.data.sales.SummaryBuyerChoice

/** Resolve the buyer contact for the contact id of the given [SummaryBuyerChoice]. */
internal suspend fun InvoiceViewModel.resolveSummaryBuyerChoice(choice: SummaryBuyerChoice): Pair<Contact?, String> =
    resolveSummaryBuyerContact(choice.contactId!!)
