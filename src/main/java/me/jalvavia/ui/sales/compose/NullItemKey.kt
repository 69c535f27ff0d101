package me.jalvavia.ui.sales.compose

// Returns null for every item.
public object NullItemKey : (Any?) -> Nothing? {
    /**
     * Because this returns null for every item, no item gets its own key.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
