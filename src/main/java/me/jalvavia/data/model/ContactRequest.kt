package me.jalvavia.data.model

/**
 * Model zahteva za kreiranje i izmenu kontakta
 */
data class ContactRequest(
    val name: String,
    val identificationNumber: String? = null,
    val identificationType: String? = null,
    val secondaryVatNumber: String? = null,
    val taxCardNumber: String? = null,
    val street: String? = null,
    val city: String? = null,
    val postalCode: String? = null,
    val country: String? = "MNE",
    val phone: String? = null,
    val email: String? = null,
    val secondaryEmail: String? = null,
    val bankAccount: String? = null,
    val notes: String? = null,
    val type: String = "CUSTOMER"
)
