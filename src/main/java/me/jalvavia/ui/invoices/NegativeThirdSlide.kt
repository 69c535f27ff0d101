/*
 * Slide offset of minus a third, truncated toward zero: 100 gives -33.
 */
package me.jalvavia.ui.invoices

private object NegativeThirdSlide: (Int) -> Int { override fun invoke(ish: Int) = -ish / 3 }
