/*
 * Checks an identification number against a per-type pattern and returns a user-facing message, or
 * null when the number is valid.
 */
package me.jalvavia.util

import me.jalvavia.data.model.IdentificationType

object IdentificationValidator {

    private val PIB = Regex("^\\d{8}$|^\\d{13}$")
    private val JMBG = Regex("^\\d{13}$")
    private val ALPHANUMERIC = Regex("^[A-Za-z0-9]{1,20}$")
    private val ANY_MAX_20 = Regex("^.{1,20}$")

    /**
     * Removes whitespace and hyphens, so "1234-5678" is checked as the eight-digit 12345678.
     */
    fun sanitize(value: String): String = value.replace(Regex("[\\s-]"), "").trim()

    /** Returns a user-facing (Montenegrin) error message, or null when valid. */
    fun validate(value: String, type: IdentificationType?): String? {
        // The blank check runs on the raw value, before sanitizing.
        if (value.isBlank()) return "Identifikacioni broj je obavezan"
        if (type == null) return "Tip identifikacije je obavezan"
        val sanitized = sanitize(value)
        // Both when expressions are exhaustive over IdentificationType, so a new type must be
        // added to each of them, or the code won't compile.
        val pattern = when (type) {
            IdentificationType.PIB -> PIB
            IdentificationType.JMBG -> JMBG
            IdentificationType.PASS -> ALPHANUMERIC
            IdentificationType.ID -> ALPHANUMERIC
            // VAT accepts any characters, 1 to 20 of them, after sanitizing.
            IdentificationType.VAT -> ANY_MAX_20
        }
        if (pattern.matches(sanitized)) return null
        return when (type) {
            IdentificationType.PIB -> "PIB mora imati 8 ili 13 cifara"
            IdentificationType.JMBG -> "JMBG mora imati tačno 13 cifara"
            IdentificationType.PASS -> "Pasoš mora biti alfanumerički (1-20 karaktera)"
            IdentificationType.ID -> "Lična karta mora biti alfanumerička (1-20 karaktera)"
            IdentificationType.VAT -> "PDV broj može imati najviše 20 karaktera"
        }
    }
}
