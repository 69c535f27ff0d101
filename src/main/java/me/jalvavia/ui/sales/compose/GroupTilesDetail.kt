/*
 * Builds the big-tile explanation text, reading the look's tile frame key each time it is invoked.
 */
package me.jalvavia.ui.sales.compose

internal class GroupTilesDetail(
    private val look: SalesLook,
) : () -> String {
    override fun invoke(): String =
        "groups drawn as big tiles (\u201eVelike pločice kategorija\"), " +
            "frame ${look.categoryTileFrame.key}"
}
