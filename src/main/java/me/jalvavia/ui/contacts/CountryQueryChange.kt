/*
 * Text-change callback that writes each new string into the query state.
 */
package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState

internal class CountryQueryChange(
    val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
