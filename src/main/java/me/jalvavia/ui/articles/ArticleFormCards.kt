/*
 * Two constants naming article form cards, with no behaviour of their own.
 */
package me.jalvavia.ui.articles

enum class ArticleFormCards { PRICE_CARD, VAT_IN_BASICS }
