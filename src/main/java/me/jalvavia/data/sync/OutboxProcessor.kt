package me.jalvavia.data.sync

import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.sync.fiscal.FiscalXmlBuilder

/**
 * The buyer columns of an offline invoice as wire-payload key/value pairs.
 */
fun OfflineInvoice.pushBuyerFields(): Array<Pair<String, Any?>> = arrayOf(
    "customer_name" to customerName,
    "customer_id_number" to customerIdNumber,
    "customer_identification_type" to customerIdentificationType,
    "customer_secondary_vat_number" to customerSecondaryVatNumber,
    "customer_tax_card_number" to customerTaxCardNumber,
    "customer_address" to customerAddress,
    "customer_city" to customerCity,
    "customer_country" to customerCountry,
    "customer_postal_code" to customerPostalCode,
)

/**
 * Write an invoice's current buyer onto its signed-XML params.
 */
fun FiscalXmlBuilder.InvoiceXmlParams.withSignedBuyerOf(
    invoice: OfflineInvoice,
): FiscalXmlBuilder.InvoiceXmlParams = copy(
    customerName = invoice.customerName,
    customerIdNumber = invoice.customerIdNumber,
    customerIdentificationType = invoice.customerIdentificationType,
    customerTaxCardNumber = invoice.customerTaxCardNumber,
    customerAddress = invoice.customerAddress,
    customerCity = invoice.customerCity,
    customerCountry = invoice.customerCountry,
)
