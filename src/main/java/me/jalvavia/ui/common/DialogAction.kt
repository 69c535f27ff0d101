/*
 * Bundles a label, a click callback and an enabled flag that defaults to true.
 */
package me.jalvavia.ui.common

class DialogAction(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
)
