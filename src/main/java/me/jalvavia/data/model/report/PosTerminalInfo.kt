package me.jalvavia.data.model.report

import java.io.Serializable

/**
 * POS terminal information.
 */
data class PosTerminalInfo(
    val id: Int,
    val fiscalCode: String?
) : Serializable
