package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

/** Applies [transform] to the given [SalesLook]. */
internal class SalesLookTransform(private val transform: (SalesLook) -> SalesLook) : (SalesLook) -> SalesLook {
    /**
     * The result is exactly what the wrapped transform returns for the same look.
     */
    override fun invoke(it: SalesLook): SalesLook = transform(it)
}
