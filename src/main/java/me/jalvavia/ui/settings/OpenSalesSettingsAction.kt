/*
 * Navigation callback that always goes to the sales screen destination.
 */
package me.jalvavia.ui.settings

internal class OpenSalesSettingsAction(
    private val onNavigateTo: (SettingsDestination) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigateTo(SettingsDestination.SALES_SCREEN)
    }
}
