/*
 * Holds a report's time range; begin, end, date and month are all optional.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

data class ReportPeriod(
    val begin: Long?,
    val end: Long?,
    val date: String?,
    val month: String?
) : Serializable
