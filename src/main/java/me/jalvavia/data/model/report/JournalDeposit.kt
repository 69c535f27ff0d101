/*
 * Serializable deposit record whose type, amount, timestamp, operator code and note may each be
 * null.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class JournalDeposit(
    val type: String?,
    val amount: BigDecimal?,
    val timestamp: String?,
    val operatorCode: String?,
    val note: String?,
) : Serializable
