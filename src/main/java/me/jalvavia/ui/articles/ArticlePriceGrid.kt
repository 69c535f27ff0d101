/*
 * Two-valued enum that tells a PHONE layout apart from a WEB_ROW layout.
 */
package me.jalvavia.ui.articles

enum class ArticlePriceGrid {
    PHONE,
    WEB_ROW,
}
