/*
 * Wraps report data, which may be null, so callers must check it.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

data class ReportApiResponse(val data: ReportData?) : Serializable
