/*
 * Returns null for any item, so no item gets a content type.
 */
package me.jalvavia.ui.articles

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
