/*
 * Animates a cart item's detail dialog between editing steps. The shared step state picks the
 * target step. On each change AnimatedContent runs StepTransition and, for every step it is
 * showing, builds a CartItemStepPane from the same constructor values plus step. It then invokes
 * that pane with the animation scope and that step. Because the pane receives step itself, code
 * inside it can move the dialog to another step.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.sync.SyncVatGroup

internal class CartItemDetailAnimatedContent(
    private val step: MutableState<CartItemStep>,
    private val uiScale: Float,
    private val cartItem: CartItem,
    private val requestClose: () -> Unit,
    private val requestMenu: () -> Unit,
    private val onQuantityChange: (BigDecimal) -> Unit,
    private val onDiscountChange: (BigDecimal) -> Unit,
    private val onPriceChange: (BigDecimal) -> Unit,
    private val onNoteChange: (String?) -> Unit,
    private val savedNotes: List<String>,
    private val onSaveNotePreset: (String) -> Unit,
    private val canDiscount: Boolean,
    private val canEditPrice: Boolean,
    private val zeroVatGroups: List<SyncVatGroup>,
    private val onDelete: () -> Unit,
    private val onDismiss: () -> Unit,
    private val noteEdited: MutableState<Boolean>,
    private val onVatGroupChange: (SyncVatGroup?) -> Unit,
    private val ownVatRateKnown: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading step.value here subscribes this composable to the state, so any write to it
        // recomposes and animates. During a transition the content lambda runs for both the
        // outgoing and incoming steps, so shownStep can differ from step.value.
        AnimatedContent(
            targetState = step.value,
            transitionSpec = StepTransition,
            label = "cartItemStep",
            // Called inside a lambda: a class can't stand in for a composable lambda.
            content = { shownStep ->
                CartItemStepPane(
                    uiScale = uiScale,
                    cartItem = cartItem,
                    requestClose = requestClose,
                    requestMenu = requestMenu,
                    onQuantityChange = onQuantityChange,
                    onDiscountChange = onDiscountChange,
                    onPriceChange = onPriceChange,
                    onNoteChange = onNoteChange,
                    savedNotes = savedNotes,
                    onSaveNotePreset = onSaveNotePreset,
                    canDiscount = canDiscount,
                    canEditPrice = canEditPrice,
                    zeroVatGroups = zeroVatGroups,
                    onDelete = onDelete,
                    onDismiss = onDismiss,
                    step = step,
                    noteEdited = noteEdited,
                    onVatGroupChange = onVatGroupChange,
                    ownVatRateKnown = ownVatRateKnown,
                )(this, shownStep)
            },
        )
    }
}
