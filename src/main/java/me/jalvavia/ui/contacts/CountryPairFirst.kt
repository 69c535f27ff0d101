/*
 * Function object returning the first element of a string pair.
 */
package me.jalvavia.ui.contacts

internal object CountryPairFirst : (Pair<String, String>) -> String {
    override fun invoke(it: Pair<String, String>) = it.first
}
