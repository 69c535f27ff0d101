package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Contact

// Every customer row shares the same (null) content type.
internal class CustomerListItemContentType(
    private val items: List<Contact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here before null is returned.
        items[index]
        return null
    }
}
