package me.jalvavia.ui.common

/**
 * How a section arranges its items.
 */
sealed interface SectionLayout {
    /**
     * Fixed-size cells occupying [columns] columns; [half] marks half-width cells.
     */
    data class Cells(val columns: Int, val half: Boolean = false) : SectionLayout

    /**
     * Full-width rows.
     */
    data object Field : SectionLayout
}
