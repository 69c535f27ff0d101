package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem
import me.jalvavia.data.sales.formatScaleWeightKg
import me.jalvavia.data.sales.isSoldByWeight

/**
 * The bare `MeasureUnit.code` for a cart line, or null when the product has no measure unit. Feed the
 * result to [cartLineQuantity], [cartLineUnitPrice] or [portraitCartQuantityChip], which decide weight vs
 * piece from it.
 */
internal fun CartItem.unitCode(): String? = product.measureUnit?.code

/**
 * Quantity for a cart line: weight units show the scale weight with a " kg" suffix; piece units use
 * [cartQuantity].
 */
internal fun cartLineQuantity(quantity: Double, unitCode: String?): String =
    if (isSoldByWeight(unitCode)) "${formatScaleWeightKg(quantity)} kg" else cartQuantity(quantity)

/**
 * Price-tag for a cart line: weight-unit lines carry a "/kg" suffix; piece lines render as-is.
 * [formattedPrice] is the already formatted amount.
 */
internal fun cartLineUnitPrice(formattedPrice: String, unitCode: String?): String =
    if (isSoldByWeight(unitCode)) "$formattedPrice/kg" else formattedPrice

/**
 * Portrait cart tile's quantity chip ("N×" / "<weight> kg ×"). Same unit gate as [cartLineQuantity].
 */
internal fun portraitCartQuantityChip(quantity: Double, unitCode: String?): String =
    if (isSoldByWeight(unitCode)) "${cartLineQuantity(quantity, unitCode)} ×" else "${cartQuantity(quantity)}×"
