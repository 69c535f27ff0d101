package me.jalvavia.ui.sales.compose

import me.jalvavia.data.sync.ScaleLabelLookup

/**
 * Cached offline catalog for the scale label lookup: price list products and measure unit codes by id.
 * Null unless offline mode is enabled and the offline data is hydrated.
 */
internal class ScaleLabelCatalogLookup(private val model: InvoiceViewModel) :
	() -> ScaleLabelLookup.CachedCatalog? {
	override fun invoke(): ScaleLabelLookup.CachedCatalog? {
		// Both checks must pass, so hydrated data is ignored while offline mode is off.
		return if (model.terminalConfigStore.isOfflineModeEnabled && model.offlineDataStore.isHydrated()) {
			ScaleLabelLookup.CachedCatalog(
				model.offlineDataStore.getPriceListProducts(),
				model.offlineDataStore.getMeasureUnits().associate { it.id to it.code }
			)
		} else {
			null
		}
	}
}
