/*
 * Sets the shared pickingCountry flag to true, and code that observes it then shows the country
 * picker.
 */
package me.jalvavia.ui.contacts

import androidx.compose.runtime.MutableState

internal class OpenCountryPickerAction(
    private val pickingCountry: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        pickingCountry.value = true
    }
}
