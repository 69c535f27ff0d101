package me.jalvavia.data.model.article

/**
 * `price-lists/{id}/products` answers with the sales-screen product and its price on that list.
 */
typealias ProductWithPriceResponse = me.jalvavia.data.model.Product
