/*
 * Publishes the given categories to the view model, sorted by its category display-order
 * comparator.
 */
package me.jalvavia.ui.sales.compose

import kotlinx.coroutines.CoroutineScope

import me.jalvavia.data.model.article.Category

/**
 * sortedWith returns a new list, so cats itself is not reordered.
 */
class CategorySorting(  private val viewModel: InvoiceViewModel,
            private val cats: List<Category>) { suspend operator fun invoke(scope: CoroutineScope) { viewModel._categories.value = cats.sortedWith(viewModel.categoryDisplayOrder) } }
