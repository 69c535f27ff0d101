/*
 * Models loading of the editor's preview catalog: still pending, ready with a PreviewCatalog, or
 * failed with a message.
 */
package me.jalvavia.ui.settings.salesscreen

/**
 * Stanje učitavanja kataloga za pregled.
 */
sealed interface PreviewCatalogState {
    data object Loading : PreviewCatalogState
    data class Ready(val catalog: PreviewCatalog) : PreviewCatalogState
    data class Failed(val message: String) : PreviewCatalogState
}
