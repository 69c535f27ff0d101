package me.jalvavia.ui.sales.compose

/**
 * Gives every item the same null content type, so they share one reuse pool.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
