/*
 * Zero-argument callback that passes its stored code to onPick when invoked.
 */
package me.jalvavia.ui.contacts

internal class CountryPick(
    val onPick: (String) -> Unit,
    val code: String,
) : () -> Unit {
    override fun invoke() {
        onPick(code)
    }
}
