package me.jalvavia.data.model.article

/**
 * `GET price-lists` answers the article screens with the same price list the sales screen reads.
 */
typealias PriceListResponse = me.jalvavia.data.model.PriceList
