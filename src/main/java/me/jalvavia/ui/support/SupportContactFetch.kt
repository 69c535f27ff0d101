package me.jalvavia.ui.support

/** Outcome of fetching the support recipient. */
sealed interface SupportContactFetch {
    /**
     * Success; the contact may still have kind NONE and so cannot receive questions.
     */
    data class Loaded(val contact: SupportContact) : SupportContactFetch

    /** The fetch failed, with a reason. */
    data class Failed(val reason: String) : SupportContactFetch
}
