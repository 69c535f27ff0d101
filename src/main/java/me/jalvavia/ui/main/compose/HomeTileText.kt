package me.jalvavia.ui.main.compose

import androidx.compose.ui.unit.dp

/**
 * A tile's label sizes at each [HomeTileLabel].
 *
 * @property small widest label at [HomeTileLabel.SMALL].
 * @property medium widest label at [HomeTileLabel.MEDIUM].
 * @property large widest label at [HomeTileLabel.LARGE].
 */
data class HomeTileText(val small: HomeLabelSize, val medium: HomeLabelSize, val large: HomeLabelSize) {
    /** This rendering's label size at [label]. */
    fun of(label: HomeTileLabel): HomeLabelSize = when (label) {
        // Covers every HomeTileLabel with no else branch, so a new label size fails to compile
        // until it gets a branch here.
        HomeTileLabel.SMALL -> small
        HomeTileLabel.MEDIUM -> medium
        HomeTileLabel.LARGE -> large
    }

    /**
     * Each step up adds 13dp width and 3dp line height, e.g. 76dp by 18dp small up to 102dp by
     * 24dp large.
     */
    companion object {
        /**
         * Fallback label sizes.
         */
        val Default: HomeTileText =
            HomeTileText(
                HomeLabelSize(76.dp, 18.dp),
                HomeLabelSize(89.dp, 21.dp),
                HomeLabelSize(102.dp, 24.dp),
            )
    }
}
