package me.jalvavia.ui.contacts

/**
 * One editable partner field: [label] is its display name, [key] identifies it, and [read] extracts
 * the value from an edit draft.
 */
internal class PartnerField(
    val label: String,
    val key: String,
    val read: (ContactEdits) -> String,
)
