package me.jalvavia.ui.invoices

// Default content type for list items: none
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
