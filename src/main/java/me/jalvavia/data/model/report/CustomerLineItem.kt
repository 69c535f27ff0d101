/*
 * One article's sold quantity and turnover, with every field nullable.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class CustomerLineItem(
    val article: String?,
    val quantity: BigDecimal?,
    val turnover: BigDecimal?
) : Serializable
