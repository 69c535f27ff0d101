package me.jalvavia.util

import java.util.Locale
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.IdentificationType

/**
 * Returns the validation problem for the buyer's identification number, or null
 * when there is no buyer or no non-blank number to check. A missing
 * identification type is treated as PIB.
 */
fun buyerIdProblem(buyer: Contact?): String? {
    if (buyer == null) return null
    // A blank number is not validated.
    val number = buyer.identificationNumber?.takeIf { it.isNotBlank() } ?: return null

    val type = buyer.identificationType ?: IdentificationType.PIB
    return IdentificationValidator.validate(number, type)
}

/**
 * Returns a warning when a Montenegro-only ID (PIB/JMBG) is entered for a
 * foreign buyer, or null otherwise. Other identification types are not flagged.
 */
fun foreignTinWarning(buyer: Contact?): String? {
    if (buyer == null) return null
    val number = buyer.identificationNumber ?: return null
    if (number.isBlank()) return null

    // A missing or blank country counts as MNE.
    val effectiveCountry = buyer.country?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        ?: "MNE"
    // The match ignores case and surrounding spaces, so " me " and "mne" count as domestic.
    if (effectiveCountry == "MNE" || effectiveCountry == "ME") return null

    // Types other than PIB and JMBG are never flagged, whatever the country.
    return when (buyer.identificationType ?: IdentificationType.PIB) {
        IdentificationType.PIB ->
            "PIB važi samo za crnogorske brojeve — izmijenite kupca."
        IdentificationType.JMBG ->
            "JMBG važi samo za crnogorske brojeve — izmijenite kupca."
        else -> null
    }
}
