package me.jalvavia.ui.invoices

/**
 * Predikat koji provjerava je li trenutni status iz flow-a "printed".
 */
internal class IsPrintedStatus : suspend (String) -> Boolean {
    /**
     * Exact, case-sensitive comparison; any other spelling returns false.
     */
    override suspend operator fun invoke(status: String): Boolean = status == "printed"
}
