/*
 * Renders the menu step of the cart item detail dialog. It works out whether VAT exemption is
 * offered and which exemption label to show, then hands these to CartItemMenu. It also passes
 * callbacks that switch the dialog step through the shared stepState and delete the item.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.sync.SyncVatGroup

/** Menu step content of the cart item detail dialog. */
internal class CartItemMenuSection(
    private val cartItem: CartItem,
    private val canDiscount: Boolean,
    private val canEditPrice: Boolean,
    private val zeroVatGroups: List<SyncVatGroup>,
    private val onDelete: () -> Unit,
    private val onDismiss: () -> Unit,
    private val uiScale: Float,
    private val stepState: MutableState<CartItemStep>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Exemption is offered only when zero-rate groups exist and the item has no diplomatPrior,
        // so an empty group list disables it whatever the item holds.
        val hasZeroVatGroups = zeroVatGroups.isNotEmpty() && cartItem.diplomatPrior == null
        // Diplomat items without a chosen exemption fall back to the zero-rate label.
        val exemptionLabel = cartExemptionLabel(
            cartItem.vatExemptionCode,
            cartItem.vatGroupId,
            zeroVatGroups,
        ) ?: if (cartItem.diplomatPrior != null) "0% · čl. 25" else null
        // Keyed on nothing, so the setter built at first composition is reused on every
        // recomposition.
        val onStepChange = remember { StepSetter(stepState) }
        // Keyed on both callbacks, so a new onDelete or onDismiss rebuilds the wrapper, which runs
        // delete before dismiss.
        val deleteAndDismiss = remember(onDelete, onDismiss) { DeleteAndDismiss(onDelete, onDismiss) }
        CartItemMenu(
            item = cartItem,
            canDiscount = canDiscount,
            canEditPrice = canEditPrice,
            canExempt = hasZeroVatGroups,
            exemptionLabel = exemptionLabel,
            onStep = onStepChange,
            onDelete = deleteAndDismiss,
            uiScale = uiScale,
        )
    }
}
