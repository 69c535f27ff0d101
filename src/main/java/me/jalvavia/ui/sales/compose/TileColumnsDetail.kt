/*
 * Builds the big-tile column text around the per-row count given at construction; for example, 4
 * yields "big tiles 4 to a row".
 */
package me.jalvavia.ui.sales.compose

/** Describes the big tiles' column count. */
internal class TileColumnsDetail(
    private val perRowNow: Int,
) : () -> String {
    override fun invoke(): String =
        "big tiles $perRowNow to a row, one width on every tab — " +
            "the fullest tab fills the row, a shorter one keeps " +
            "left (web polish R294)"
}
