/*
 * Function object that ignores its argument and always returns null.
 */
package me.jalvavia.ui.contacts

object CountryItemsDefault : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
