/*
 * Function object that forwards each call to toMenu.
 */
package me.jalvavia.ui.sales.compose

private class MenuAction(
    private val toMenu: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        toMenu()
    }
}
