/*
 * Exposes Product's id property reference as a reusable selector function.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product

internal val ProductIdSelector = Product::id
