/*
 * Replaces the view model's customer list with the contacts from an API search result.
 */
package me.jalvavia.ui.sales.compose

import kotlinx.coroutines.CoroutineScope

import me.jalvavia.data.sync.CustomerSearchService

/**
 * Any result other than FromApi makes the cast throw ClassCastException.
 */
class ApplyApiCustomers(  private val viewModel: InvoiceViewModel,
            private val result: CustomerSearchService.CustomerResult) { suspend operator fun invoke(scope: CoroutineScope) { viewModel._customers.value = (result as CustomerSearchService.CustomerResult.FromApi).contacts } }
