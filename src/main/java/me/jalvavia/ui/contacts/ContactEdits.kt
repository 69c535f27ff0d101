/*
 * Value holder for the editable contact form, carrying each text input as a non-null String.
 */
package me.jalvavia.ui.contacts

import me.jalvavia.data.model.IdentificationType

/**
 * Only identificationType can be null, and taxCardNumber alone has a default, so callers may omit
 * it.
 */
data class ContactEdits(
    val name: String,
    val identificationNumber: String,
    val identificationType: IdentificationType?,
    val street: String,
    val city: String,
    val postalCode: String,
    val country: String,
    val phone: String,
    val email: String,
    val secondaryEmail: String,
    val secondaryVatNumber: String,
    val bankAccount: String,
    val notes: String,
    val taxCardNumber: String = "",
)
