package me.jalvavia.data.model.article

/**
 * The article screens and the sales screen name the same category class as data.model.Category.
 */
typealias Category = me.jalvavia.data.model.Category
