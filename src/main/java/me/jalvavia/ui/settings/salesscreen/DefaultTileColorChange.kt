package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

/** Vraća boju pločica na zadanu vrijednost. */
internal object DefaultTileColorChange : (SalesLook) -> SalesLook { override fun invoke(l: SalesLook) = l.copy(tileColor = 0xFFE67E22.toInt()) }
