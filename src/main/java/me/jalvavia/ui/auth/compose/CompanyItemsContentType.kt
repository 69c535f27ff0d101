/*
 * Adapts a per-company content-type function to an index-based one by looking the company up in
 * items.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.auth.Company

internal class CompanyItemsContentType(
    private val contentType: (Company) -> Any?,
    private val items: List<Company>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
