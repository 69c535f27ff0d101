/*
 * Singleton function that ignores its argument and always returns null.
 */
package me.jalvavia.ui.auth.compose

internal object CompanyItemsNullKey : (Any?) -> Any? {
    override fun invoke(v: Any?): Nothing? = null
}
