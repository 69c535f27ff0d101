/*
 * Turns a per-item key function into a lookup by list index; out-of-range indices throw.
 */
package me.jalvavia.ui.common

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = key(items[index])
}
