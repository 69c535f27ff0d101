/*
 * Carries a report operator's names and fiscal code, deriving a display name from whichever parts
 * exist.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

/**
 * Operator information from report.
 */
data class OperatorInfo(
    val firstName: String?,
    val lastName: String?,
    val fiscalCode: String?
) : Serializable {
    /**
     * Null parts are skipped, so only "Doe" yields "Doe", and both null yields "N/A".
     */
    val fullName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ").ifEmpty { "N/A" }
}
