/*
 * Builds the upright-tablet message. It compares the tile columns used with the count asked for
 * and quotes the minimum tile width truncated to dp.
 */
package me.jalvavia.ui.sales.compose

internal class UprightColumnsMessage(
    private val gridColumns: Int,
    private val askedColumns: Int
) : () -> String {
    override fun invoke(): String {
        return "tablet upright — $gridColumns tile columns instead of Broj" +
                " kolona's $askedColumns, so no tile is under" +
                " ${TABLET_UPRIGHT_TILE_MIN_WIDTH.value.toInt()}dp (canvas" +
                " „Round 23\", TB-69)"
    }
}
