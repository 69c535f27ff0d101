/*
 * Converts contacts between the synced shape and the app's Contact model in both directions, and
 * decides whether a cached synced contact matches a search query. The search service first filters
 * cached contacts with matchesCachedCustomer, then maps each match back with toContact.
 */
@file:JvmName("CustomerSearchServiceKt")

package me.jalvavia.data.sync

import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.IdentificationType
import me.jalvavia.data.model.sync.SyncAddress
import me.jalvavia.data.model.sync.SyncContact
import me.jalvavia.util.searchFoldMatches

fun SyncContact.toContact(): Contact {
    // An identification type that cannot be parsed becomes null instead of throwing, because
    // runCatching swallows the valueOf failure. City and postal code use the flat fields first and
    // read the nested address only when those are blank.
    return Contact(
        id = id,
        name = name,
        identificationNumber = identificationNumber,
        identificationType = identificationType?.trim()?.uppercase()
            ?.let { runCatching { IdentificationType.valueOf(it) }.getOrNull() },
        secondaryVatNumber = secondaryVatNumber,
        taxCardNumber = taxCardNumber,
        street = address?.streetAndNumber,
        city = city?.takeIf { it.isNotBlank() } ?: address?.city,
        postalCode = postalCode?.takeIf { it.isNotBlank() } ?: address?.zipCode,
        // Address fallback only accepts three-letter country codes.
        country = country?.takeIf { it.isNotBlank() }
            ?: address?.country?.trim()?.uppercase()?.takeIf { it.length == 3 },
        phone = phone,
        email = email,
    )
}

fun Contact.toSyncContact(): SyncContact {
    // The same flat values are also copied into the nested address, so toContact can still read
    // the street from it.
    val address = SyncAddress(street, city, postalCode, country)
    return SyncContact(
        id = id,
        name = name,
        identificationNumber = identificationNumber,
        identificationType = identificationType?.name,
        address = address,
        city = city,
        country = country,
        postalCode = postalCode,
        email = email,
        secondaryEmail = secondaryEmail,
        secondaryVatNumber = secondaryVatNumber,
        taxCardNumber = taxCardNumber,
        phone = phone,
    )
}

fun matchesCachedCustomer(contact: SyncContact, query: String): Boolean {
    val q = query.trim()
    // A blank or whitespace-only query matches every contact, so the cache filter returns its
    // first page unfiltered.
    if (q.isEmpty()) return true
    if (searchFoldMatches(contact.name, q)) return true
    // Identification numbers match as case-insensitive substrings.
    if (contact.identificationNumber?.lowercase()?.contains(q.lowercase()) == true) {
        return true
    }
    return false
}
