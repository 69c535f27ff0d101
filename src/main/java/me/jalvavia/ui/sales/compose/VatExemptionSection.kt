/*
 * Shows the VAT exemption step, passing the zero-rate groups and the item's current vatGroupId as
 * the selection to VatExemptionContent. Picking a group goes through a callback that combines
 * onVatGroupChange with onDismiss.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.sync.SyncVatGroup

/** VAT exemption step content: picking a group applies it and closes the dialog. */
internal class VatExemptionSection(
    private val cartItem: CartItem,
    private val onVatGroupChange: (SyncVatGroup?) -> Unit,
    private val zeroVatGroups: List<SyncVatGroup>,
    private val ownVatRateKnown: Boolean,
    private val uiScale: Float,
    private val onDismiss: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val vatGroupId = cartItem.vatGroupId
        // Built anew on each recomposition, unlike the remembered callbacks in the menu section.
        val onVatGroupClick = thenClose(onDismiss, onVatGroupChange)
        VatExemptionContent(
            zeroVatGroups = zeroVatGroups,
            selectedGroupId = vatGroupId,
            onGroupSelected = onVatGroupClick,
            ownVatRateKnown = ownVatRateKnown,
            uiScale = uiScale,
        )
    }
}
