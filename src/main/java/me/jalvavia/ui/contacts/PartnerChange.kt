package me.jalvavia.ui.contacts

/**
 * One row of a changed partner detail: [label] is the field name, [from] the stored value, [to] the
 * edited one.
 */
data class PartnerChange(val label: String, val from: String, val to: String)
