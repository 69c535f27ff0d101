/*
 * Serializable holder of nullable category and product-name filter values attached to sales
 * reports.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

data class SalesFilters(
        val categoryType: String?,
        val categoryName: String?,
        val productNames: String?
) : Serializable
