/*
 * Serializable pair of nullable start and end strings that bound an invoice range.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

data class InvoiceRange(
    val start: String?,
    val end: String?,
) : Serializable
