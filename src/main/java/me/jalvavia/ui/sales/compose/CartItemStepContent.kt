/*
 * Chooses the body of the cart item dialog for one step, running with the ColumnScope supplied by
 * the surrounding pane. The menu and VAT-exemption steps sit in a scrolling area. The quantity,
 * discount, price and note steps show input panels seeded from the cart item's current values.
 * Each input panel's confirm callback is built by thenCloseWith from onDismiss and the matching
 * change callback, and the menu section receives the shared step state so it can switch steps.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.math.BigDecimal
import java.math.RoundingMode
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.ui.common.DialogScrollArea
import me.jalvavia.util.DisplayLineDiscount

internal class CartItemStepContent(
    private val shown: CartItemStep,
    private val cartItem: CartItem,
    private val onQuantityChange: (BigDecimal) -> Unit,
    private val uiScale: Float,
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
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        with(p1) {
            when (shown) {
                // The menu section is the only branch here given step, which lets it move the
                // dialog to another step.
                CartItemStep.MENU ->
                    DialogScrollArea {
                        CartItemMenuSection(
                            cartItem = cartItem,
                            canDiscount = canDiscount,
                            canEditPrice = canEditPrice,
                            zeroVatGroups = zeroVatGroups,
                            onDelete = onDelete,
                            onDismiss = onDismiss,
                            uiScale = uiScale,
                            stepState = step,
                        )(this)
                    }
                // Seeds the keypad with the current quantity as formatted by
                // DisplayLineDiscount.formatQuantity.
                CartItemStep.QUANTITY ->
                    AmountKeypadContent(
                        mode = KeypadMode.QUANTITY,
                        initialText = DisplayLineDiscount.formatQuantity(cartItem.quantity),
                        onConfirm = onDismiss.thenCloseWith(onQuantityChange),
                        uiScale = uiScale,
                    )
                // The discount base is the undiscounted line total: unitPrice 2.50 and quantity 3
                // give 7.5, shown under the Iznos stavke label together with the current percent.
                CartItemStep.DISCOUNT ->
                    DiscountKeypadContent(
                        base =
                            cartItem.unitPrice.multiply(BigDecimal.valueOf(cartItem.quantity)),
                        currentPercent = cartItem.discountPercent,
                        onConfirm = onDismiss.thenCloseWith(onDiscountChange),
                        uiScale = uiScale,
                        totalLabel = "Iznos stavke",
                    )
                // Rounds the price to two decimals half up, so 12.345 becomes 12.35 and 12.3
                // becomes 12.30; toPlainString keeps large or small values out of exponent
                // notation.
                CartItemStep.PRICE ->
                    AmountKeypadContent(
                        mode = KeypadMode.PRICE,
                        initialText = cartItem.unitPrice.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        onConfirm = onDismiss.thenCloseWith(onPriceChange),
                        uiScale = uiScale,
                    )
                // remember keeps one lambda instance across recompositions, and each edit flag it
                // receives is written into noteEdited, which the caller shares.
                CartItemStep.NOTE ->
                    NoteInputContent(
                        currentNote = cartItem.note,
                        onConfirm = onDismiss.thenCloseWith(onNoteChange),
                        uiScale = uiScale,
                        savedNotes = savedNotes,
                        onSavePreset = onSaveNotePreset,
                        onEditedChange = remember { { edited: Boolean -> noteEdited.value = edited } },
                    )
                CartItemStep.VAT_EXEMPTION ->
                    DialogScrollArea {
                        VatExemptionSection(
                            cartItem = cartItem,
                            onVatGroupChange = onVatGroupChange,
                            zeroVatGroups = zeroVatGroups,
                            ownVatRateKnown = ownVatRateKnown,
                            uiScale = uiScale,
                            onDismiss = onDismiss,
                        )(this)
                    }
                else -> {}
            }
        }
    }
}
