/*
 * Content-type function that returns null for any item, so all items share one type.
 */
package me.jalvavia.ui.articles

private object ItemsNullContentType : (Any?) -> Any? {

    override fun invoke(i: Any?): Nothing? = null
}
