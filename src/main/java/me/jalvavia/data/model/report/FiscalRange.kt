/*
 * Serializable pair of integer bounds; either from or to may be null.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

data class FiscalRange(
    val from: Int?,
    val to: Int?,
) : Serializable
