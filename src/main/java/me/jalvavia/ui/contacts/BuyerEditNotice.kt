package me.jalvavia.ui.contacts

/**
 * One line of feedback from a buyer edit-save.
 */
data class BuyerEditNotice(
    val title: String,
    val detail: String? = null,
    /** True when the notice is a warning. */
    val warning: Boolean = false,
)
