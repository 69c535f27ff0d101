package me.jalvavia.ui.invoices

/** Pomak klizanja: cijela zadana vrijednost. */
private object IdentitySlide: (Int) -> Int { override fun invoke(ish: Int) = ish }
