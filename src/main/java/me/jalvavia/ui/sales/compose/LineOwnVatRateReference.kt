/*
 * Binds an InvoiceViewModel to its lineOwnVatRate so the pair can be passed as a (CartItem) ->
 * BigDecimal? value, while the superclass carries the function's name and signature metadata.
 */
package me.jalvavia.ui.sales.compose

import java.math.BigDecimal

import kotlin.jvm.internal.FunctionReferenceImpl

import me.jalvavia.data.model.CartItem

/** Produces each cart line's own VAT rate. */
private class LineOwnVatRateReference(viewModel: InvoiceViewModel) :
    FunctionReferenceImpl(
        /* arity = */ 1,
        /* receiver = */ viewModel,
        /* owner = */ InvoiceViewModel::class.java,
        /* name = */ "lineOwnVatRate",
        /* signature = */ "lineOwnVatRate(Lme/jalvavia/data/model/CartItem;)Ljava/math/BigDecimal;",
        /* flags = */ 0
    ),
    Function1<CartItem, BigDecimal?> {
    /**
     * The receiver is always the InvoiceViewModel given to the constructor, so this cast holds for
     * every instance.
     */
    override fun invoke(p0: CartItem): BigDecimal? = (receiver as InvoiceViewModel).lineOwnVatRate(p0)
}
