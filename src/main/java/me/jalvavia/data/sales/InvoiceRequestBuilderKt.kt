@file:JvmName("InvoiceRequestBuilderKt")

package me.jalvavia.data.sales

import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceRequest

/**
 * Copies the buyer block of a [Contact] into an [InvoiceRequest]. A customer
 * without a diplomat tax card gets an empty tax card number; a missing country
 * defaults to "MNE".
 */
fun applyContactBuyer(req: InvoiceRequest, customer: Contact) {
    // Overwrites any contactId already on the request.
    req.contactId = customer.id
    req.customerName = customer.name
    req.customerIdNumber = customer.identificationNumber
    req.customerIdentificationType = customer.identificationType?.name
    req.customerSecondaryVatNumber = customer.secondaryVatNumber
    // A customer without a card sends "" here, whereas the storno path sends null for a blank
    // card.
    req.customerTaxCardNumber = DiplomatPricing.cardOf(customer) ?: ""
    req.customerAddress = customer.street
    req.customerCity = customer.city
    req.customerPostalCode = customer.postalCode
    // The country falls back to "MNE" only when null. An empty string is kept.
    req.customerCountry = customer.country ?: "MNE"
    req.customerPhone = customer.phone
    req.customerEmail = customer.email
    req.customerBankAccount = customer.bankAccount
}

/**
 * Copies the buyer block as-is from a persisted invoice list row — the storno
 * counterpart to [applyContactBuyer]. A blank tax card number is left out.
 */
fun applyInvoiceCustomerFields(req: InvoiceRequest, source: InvoiceListResponse) {
    // contactId is not set here; buildStorno sets it from the source contact.
    req.customerName = source.customerName
    req.customerIdNumber = source.customerIdNumber
    req.customerIdentificationType = source.customerIdentificationType
    req.customerSecondaryVatNumber = source.customerSecondaryVatNumber
    // A blank card number becomes null instead of being copied.
    req.customerTaxCardNumber = source.customerTaxCardNumber?.takeIf { it.isNotBlank() }
    req.customerAddress = source.customerAddress
    req.customerCity = source.customerCity
    req.customerPostalCode = source.customerPostalCode
    req.customerCountry = source.customerCountry
    req.customerPhone = source.customerPhone
    req.customerEmail = source.customerEmail
}
