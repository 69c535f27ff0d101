/*
 * Click handler that forwards its captured Boolean flag to the callback.
 */
package me.jalvavia.ui.sales.compose

internal class SizedToNamesAction(
    private val onSizedToNames: (Boolean) -> Unit,
    private val sizedToNames: Boolean
) : () -> Unit {
    override fun invoke() = onSizedToNames(sizedToNames)
}
