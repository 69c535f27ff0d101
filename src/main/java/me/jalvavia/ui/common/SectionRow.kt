package me.jalvavia.ui.common

/**
 * A section's [layout] together with how its item [count] is shown.
 */
data class SectionRow(val layout: SectionLayout, val count: CountShown)
