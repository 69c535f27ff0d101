package me.jalvavia.ui.auth.compose

/**
 * Why a saved-terminal card can't be tapped on the picker.
 */
enum class UnusableReason {
    /**
     * Reordering entries changes their ordinals and compareTo results.
     */
    KITCHEN,
    DESKTOP,
    INACTIVE,
    DELETED
}
