package me.jalvavia.ui.sales.compose

// Default item key: no key.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every input, so no item ever gets a key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
