package me.jalvavia.data.sales

import me.jalvavia.data.model.Contact

/**
 * Ishod [chooseSummaryBuyer]: odakle je kupac uzet, njegov id i odabrani kontakt.
 */
data class SummaryBuyerChoice(
    val source: SummaryBuyerSource,
    /** Id kupca za [me.jalvavia.data.model.invoice.InvoiceRequest.contactId]. */
    val contactId: Int?,
    /** Odabrani kupac; `null` kad odabrani kupac nije onaj iz naloga ili nije odabran. */
    val picked: Contact?,
    /** Operater JE odabrao kupca, a nalozi nose DRUGOG — odabir se zanemaruje. */
    val pickedIgnored: Boolean,
)
