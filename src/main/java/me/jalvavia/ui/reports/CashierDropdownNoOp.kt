/*
 * A shared callback that does nothing, passed where a handler is required.
 */
package me.jalvavia.ui.reports

internal object CashierDropdownNoOp : () -> Unit { override fun invoke() = Unit }
