/*
 * Holds a report's order counts: the total, plus fiscalized, pending and cancelled.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

data class ReportOrders(
    val total: Int,
    val fiscalized: Int,
    val pending: Int,
    val cancelled: Int
) : Serializable
