package me.jalvavia.data.sales

/**
 * Result of applySummaryBuyer: what it wrote onto the request.
 */
enum class SummaryBuyerWritten {
    /** Upisan je cijeli kontakt kupca. */
    WHOLE_CONTACT,
    /** Kupac je znan SAMO brojem — upisani su id i kartica. */
    CONTACT_ID_ONLY,
    /** Kupac nije znan — ništa nije upisano. */
    NONE,
}
