/*
 * Content-type function that returns null for every item, whatever it is.
 */
package me.jalvavia.ui.sales.compose

object ProductListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
