package me.jalvavia.ui.settings

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Mere oznake za upravo izmenjeno polje. */
internal object JustChangedMark {
    /** Koliko dugo oznaka ostaje vidljiva, u milisekundama. */
    const val MILLIS = 1500L
    /**
     * This alpha lies between 0 and 1, and 0.12 keeps the wash faint.
     */
    const val WASH_ALPHA = 0.12f
    val RING: Dp = 1.5.dp
}
