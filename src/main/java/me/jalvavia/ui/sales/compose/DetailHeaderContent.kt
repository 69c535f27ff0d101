package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import me.jalvavia.R
import me.jalvavia.data.model.CartItem
import me.jalvavia.ui.common.DialogHeader

/** Header of the cart item detail dialog: the title follows the shown step; the note step uses
 *  the payment dialog header, the others a back button everywhere except on the menu. */
internal class DetailHeaderContent(
    private val shown: CartItemStep,
    private val cartItem: CartItem,
    private val requestClose: () -> Unit,
    private val uiScale: Float,
    private val requestMenu: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // There is no else branch, so a new CartItemStep value fails to compile until it gets a
        // title here. Only the menu shows the product name; the other steps use localized labels.
        val name = when (shown) {
            CartItemStep.MENU -> cartItem.product.name
            CartItemStep.QUANTITY -> stringResource(R.string.quantity)
            CartItemStep.DISCOUNT -> stringResource(R.string.discount_title)
            CartItemStep.PRICE -> stringResource(R.string.price)
            CartItemStep.NOTE -> stringResource(R.string.note)
            CartItemStep.VAT_EXEMPTION -> stringResource(R.string.vat_exemption)
        }
        // The note step always has a back button to the menu, even though it uses a different
        // header.
        if (shown == CartItemStep.NOTE) {
            PaymentDialogHeader(
                title = name,
                onClose = requestClose,
                uiScale = uiScale,
                onBack = requestMenu,
            )
        } else {
            // onBack is null only on the menu, which has no step to go back to, so it shows no
            // back button.
            DialogHeader(
                title = name,
                onClose = requestClose,
                onBack = if (shown != CartItemStep.MENU) requestMenu else null,
                uiScale = uiScale,
            )
        }
    }
}
