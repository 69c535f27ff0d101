package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.Category

/**
 * UI state for the Categories screen: loading flags, errors and the
 * categories list.
 */
data class CategoriesUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isDeleting: Boolean = false,
    val error: String? = null,
    val saveError: String? = null,
    val deleteError: String? = null,
    val categories: List<Category> = emptyList(),
)
