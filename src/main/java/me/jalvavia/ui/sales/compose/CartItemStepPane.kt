/*
 * Builds one frame of the cart item dialog for a single step, called by the animated step switcher
 * with its scope and the step being drawn. It wraps a DialogPane whose header is a
 * DetailHeaderContent and whose body is a CartItemStepContent. Both are given the same step, so
 * title and body match even while an outgoing step is still animating. The header gets the close
 * and menu requests; the body gets the change, delete and dismiss callbacks, saved notes,
 * permissions, zero-VAT groups and the shared step and note-edited states.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.ui.common.DialogPane

internal class CartItemStepPane(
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
    private val step: MutableState<CartItemStep>,
    private val noteEdited: MutableState<Boolean>,
    private val onVatGroupChange: (SyncVatGroup?) -> Unit,
    private val ownVatRateKnown: Boolean,
) : @Composable (AnimatedContentScope, CartItemStep) -> Unit {
    @Composable
    override fun invoke(
        p1: AnimatedContentScope,
        p2: CartItemStep,
    ) {
        // shown is the step this frame draws, fixed for this call and not reread from step.
        val shown = p2
        // The body is invoked with the content lambda's receiver, which must be a ColumnScope
        // since CartItemStepContent takes one.
        DialogPane(
            uiScale = uiScale,
            // Both called inside lambdas: a class can't stand in for a composable lambda.
            header = {
                DetailHeaderContent(
                    shown = shown,
                    cartItem = cartItem,
                    requestClose = requestClose,
                    uiScale = uiScale,
                    requestMenu = requestMenu,
                )()
            },
            content = {
                CartItemStepContent(
                    shown = shown,
                    cartItem = cartItem,
                    onQuantityChange = onQuantityChange,
                    uiScale = uiScale,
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
                )(this)
            },
        )
    }
}
