/*
 * Loads the active categories from the articles service and creates, updates and deletes them,
 * publishing every outcome as one immutable state snapshot. Each operation launches in
 * viewModelScope, runs the blocking execute() call on the IO dispatcher and then writes the result
 * back with copy(), so fields the operation does not own are kept. Loading, saving and deleting
 * each have their own busy flag and error field, so a failed save does not hide a list error.
 * Create and update refresh the whole list from the server afterwards, while delete only removes
 * the item from the local list.
 */
package me.jalvavia.ui.articles

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.article.CategoryType
import me.jalvavia.data.model.article.CreateCategoryRequest
import me.jalvavia.data.model.article.UpdateCategoryRequest
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler

class CategoriesViewModel(application: Application) : AndroidViewModel(application) {

    private val articlesService = JalvaViaApplication.instance.apiClient.articlesService

    /**
     * Starts with isLoading true because init loads straight away, so the first state the screen
     * sees already shows loading.
     */
    private val _uiState = MutableStateFlow(CategoriesUiState(isLoading = true))
    val uiState: StateFlow<CategoriesUiState> = _uiState.asStateFlow()

    init { loadCategories() }

    fun loadCategories() {
        viewModelScope.launch {
            // Clears the previous error so a retry does not show a stale message while it runs.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val response = withContext(Dispatchers.IO) {
                    // Only one request is made, so at most 100 active categories are shown and
                    // later pages are never fetched.
                    articlesService.getCategories(perPage = 100, isActive = true).execute()
                }
                // A successful status whose body carries no data is still treated as a failure and
                // goes to the HTTP error path.
                if (response.isSuccessful && response.body()?.data != null) {
                    // The list sits inside a nested data wrapper, and a missing inner list becomes
                    // an empty list rather than an error.
                    val cats = response.body()?.data?.data ?: emptyList()
                    _uiState.value = _uiState.value.copy(isLoading = false, categories = cats)
                } else {
                    val msg = ApiErrorHelper.reportHttpError(response, "loadCategories", "Greška pri učitavanju kategorija")
                    _uiState.value = _uiState.value.copy(isLoading = false, error = msg)
                }
            } catch (e: Exception) {
                // Any thrown exception, such as a network failure, is reported and then turned
                // into a user message by NetworkErrorHandler.
                ApiErrorHelper.reportException(e, "loadCategories")
                val ne = NetworkErrorHandler.parseException(e)
                _uiState.value = _uiState.value.copy(isLoading = false, error = ne.userMessage)
            }
        }
    }

    fun createCategory(name: String, type: CategoryType, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, saveError = null)
            try {
                val response = withContext(Dispatchers.IO) {
                    articlesService.createCategory(CreateCategoryRequest(name = name, type = type)).execute()
                }
                if (response.isSuccessful) {
                    // loadCategories starts its own coroutine and returns at once, so isSaving
                    // turns false and onDone runs before the refreshed list arrives; isLoading and
                    // the list change later.
                    loadCategories() // reload the list from the server
                    _uiState.value = _uiState.value.copy(isSaving = false)
                    // onDone runs only on success, so a caller that closes its dialog there keeps
                    // it open when saveError is set.
                    onDone()
                } else {
                    val msg = ApiErrorHelper.reportHttpError(response, "createCategory", "Greška pri kreiranju kategorije")
                    _uiState.value = _uiState.value.copy(isSaving = false, saveError = msg)
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "createCategory")
                val ne = NetworkErrorHandler.parseException(e)
                _uiState.value = _uiState.value.copy(isSaving = false, saveError = ne.userMessage)
            }
        }
    }

    fun updateCategory(id: Int, name: String, type: CategoryType, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, saveError = null)
            try {
                val response = withContext(Dispatchers.IO) {
                    articlesService.updateCategory(id, UpdateCategoryRequest(name = name, type = type)).execute()
                }
                if (response.isSuccessful) {
                    // Same ordering as in createCategory: the reload finishes after onDone has
                    // already run.
                    loadCategories()
                    _uiState.value = _uiState.value.copy(isSaving = false)
                    onDone()
                } else {
                    val msg = ApiErrorHelper.reportHttpError(response, "updateCategory", "Greška pri ažuriranju kategorije")
                    _uiState.value = _uiState.value.copy(isSaving = false, saveError = msg)
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "updateCategory")
                val ne = NetworkErrorHandler.parseException(e)
                _uiState.value = _uiState.value.copy(isSaving = false, saveError = ne.userMessage)
            }
        }
    }

    fun deleteCategory(id: Int, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isDeleting = true, deleteError = null)
            try {
                val response = withContext(Dispatchers.IO) {
                    articlesService.deleteCategory(id).execute()
                }
                if (response.isSuccessful) {
                    // No reload after a delete; the item is dropped locally by id, so with ids [1,
                    // 2, 3] deleting 2 leaves [1, 3], and an id not in the list leaves the list
                    // unchanged.
                    _uiState.value = _uiState.value.copy(
                        isDeleting = false,
                        categories = _uiState.value.categories.filterNot { it.id == id },
                    )
                    onDone()
                } else {
                    val msg = ApiErrorHelper.reportHttpError(response, "deleteCategory", "Greška pri brisanju kategorije")
                    _uiState.value = _uiState.value.copy(isDeleting = false, deleteError = msg)
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "deleteCategory")
                val ne = NetworkErrorHandler.parseException(e)
                _uiState.value = _uiState.value.copy(isDeleting = false, deleteError = ne.userMessage)
            }
        }
    }

    /**
     * Each clear function resets only its own error field, so the screen can dismiss one message
     * without touching the others.
     */
    fun clearError() { _uiState.value = _uiState.value.copy(error = null) }
    fun clearSaveError() { _uiState.value = _uiState.value.copy(saveError = null) }
    fun clearDeleteError() { _uiState.value = _uiState.value.copy(deleteError = null) }
}
