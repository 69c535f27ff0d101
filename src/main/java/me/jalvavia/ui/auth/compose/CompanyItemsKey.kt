/*
 * Turns a per-company key function into an index-based one by reading items at that index.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.auth.Company

internal class CompanyItemsKey(
    private val key: (Company) -> Any,
    private val items: List<Company>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
