package me.jalvavia.ui.sales.compose

/** Which cart-line edit step is shown in the cart item detail modal. */
internal enum class CartItemStep {
    MENU,
    QUANTITY,
    DISCOUNT,
    PRICE,
    NOTE,
    VAT_EXEMPTION,
}
