/*
 * Passes a found answer's response to completeFromOpenDialog; callers must pass a Found answer or
 * the cast throws.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.sync.UnansweredSaleAnswer

internal suspend fun InvoiceViewModel.completeUnansweredLookup(
	sale: InvoiceViewModel.UnansweredSale,
	answer: UnansweredSaleAnswer
): Boolean {
	return completeFromOpenDialog(sale, (answer as UnansweredSaleAnswer.Found).response)
}
