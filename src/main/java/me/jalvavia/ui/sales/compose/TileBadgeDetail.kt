package me.jalvavia.ui.sales.compose

/** Describes the tile name and badge stacking decision. */
internal class TileBadgeDetail(
    private val tileWidth: Float,
) : () -> String {
    /**
     * Both widths are truncated: 119.6f prints "119dp".
     */
    override fun invoke(): String =
        "tiles ${tileWidth.toInt()}dp wide, under ${TABLET_TILE_BADGE_STRIP_BELOW.value.toInt()}dp " +
            "— the quantity badge gets its own strip above the name (canvas \u201eRound 20\", TB-7)"
}
