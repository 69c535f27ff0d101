/*
 * Maps a product to its id, typed as Any? to fit generic key slots.
 */
package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.ProductResponse

internal object ProductIdSelector : (ProductResponse) -> Any? {

    override fun invoke(product: ProductResponse) = product.id
}
