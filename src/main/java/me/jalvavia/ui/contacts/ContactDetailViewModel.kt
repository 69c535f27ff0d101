package me.jalvavia.ui.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.offline.ContactCacheChange
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.ui.common.isOfflineNow
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

/**
 * Partner page state for one contactId: the partner, up to three PROFORMA receipts as a teaser,
 * and the delete flow. Loading starts at construction.
 */
class ContactDetailViewModel(private val contactId: Int) : ViewModel() {

    private companion object {
        const val TAG = "ContactDetailViewModel"
    }

    private val invoiceService = JalvaViaApplication.getInstance().apiClient.invoiceService

    private val _uiState = MutableStateFlow(ContactDetailUiState())
    val uiState: StateFlow<ContactDetailUiState> = _uiState.asStateFlow()

    /** True once a re-read on return found the partner changed while away — the paired list
     *  re-reads on the way back so it doesn't show the old version. A fresh page starts false. */
    var changedOnReturn: Boolean = false
        private set

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // The spinner shows only while no partner has been read yet, so a reload keeps the
            // current partner on screen. Clearing error here hides an old message while the
            // request runs.
            _uiState.value = _uiState.value.copy(
                isLoading = _uiState.value.contact == null,
                error = null
            )
            try {
                val response = withContext(Dispatchers.IO) {
                    invoiceService.getContact(contactId).execute()
                }
                // A successful answer with no body counts as a failure and sets the error message.
                if (response.isSuccessful && response.body() != null) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        contact = response.body()!!.data
                    )
                } else {
                    val msg = ApiErrorHelper.reportHttpError(
                        response, "loadContactDetail", "Greška pri učitavanju partnera"
                    )
                    _uiState.value = _uiState.value.copy(isLoading = false, error = msg)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "loadContactDetail")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = NetworkErrorHandler.parseException(e).userMessage
                )
            }
            // The receipts load after the partner read, in the same coroutine, whether that read
            // succeeded or failed.
            loadInvoices()
        }
    }

    /**
     * Back on the page from another screen: re-read the partner from the server in place — only
     * the partner data, no loading spinner; the read partner stays until it is overwritten — and
     * flag [changedOnReturn] when it actually changed; then refresh the receipts teaser quietly.
     * A failed re-read keeps the partner as read. Nothing happens before the first [load] has
     * finished. Offline: no request, the page keeps the partner as read.
     */
    fun refreshOnReturn() {
        // This also skips the re-read while the first load is still running or when it found no
        // partner.
        if (_uiState.value.contact == null || _uiState.value.isLoading) return
        // Offline the page keeps the partner as read — no request.
        if (isOfflineNow()) {
            FileLogger.i(TAG, "Partner page: back from another screen offline — not re-read, the page shows the partner as read")
            return
        }
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { invoiceService.getContact(contactId).execute() }
                val freshContact = response.body()?.data
                if (response.isSuccessful && freshContact != null) {
                    // The partners are compared with equals. Only this line sets changedOnReturn,
                    // and only to true, so it stays set for the rest of this ViewModel's life.
                    if (freshContact != _uiState.value.contact) {
                        changedOnReturn = true
                        FileLogger.i(TAG, "Partner page: the partner changed while away — re-read in place, the list re-reads on the way back")
                    } else {
                        FileLogger.i(TAG, "Partner page: re-read on return — the partner is unchanged")
                    }
                    // This also clears an earlier load error, since the partner is now current.
                    _uiState.value = _uiState.value.copy(contact = freshContact, error = null)
                } else {
                    FileLogger.w(TAG, "Partner page: re-read on return refused (HTTP ${response.code()}) — the page keeps the partner as read")
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "Partner page: re-read on return got no answer (${e.javaClass.simpleName}) — the page keeps the partner as read")
            }
            loadInvoices(quiet = true) // receipts teaser quietly: last teaser stays on failure
        }
    }

    private suspend fun loadInvoices(quiet: Boolean = false) {
        _uiState.value = _uiState.value.copy(invoicesLoading = true)
        try {
            val response = withContext(Dispatchers.IO) {
                // The limit keeps the teaser to three receipts. The count prefers the server
                // total, then the size of the returned page, then 0. For example, if pagination is
                // missing and two receipts come back, the total is 2.
                invoiceService.getInvoices(perPage = 3, excludeInvType = "PROFORMA", contactId = contactId).execute()
            }
            val body = response.body()
            val inv = body?.data
            _uiState.value = _uiState.value.copy(
                invoicesLoading = false,
                invoices = inv?.data ?: emptyList(),
                invoiceTotal = inv?.pagination?.total ?: inv?.data?.size ?: 0
            )
        } catch (e: Exception) {
            // A quiet refresh keeps the last teaser and only logs; otherwise the failure is reported.
            if (quiet) {
                FileLogger.w(TAG, "Partner page: receipts re-read on return got no answer (${e.javaClass.simpleName}) — the last ones read stay")
            } else {
                ApiErrorHelper.reportSilentFailure(e, "loadContactInvoices")
            }
            _uiState.value = _uiState.value.copy(
                invoicesLoading = false
            )
        }
    }

    fun delete(onDeleted: () -> Unit) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isDeleting = true, deleteError = null)
            try {
                val response = withContext(Dispatchers.IO) {
                    invoiceService.deleteContact(contactId).execute()
                }
                if (response.isSuccessful) {
                    // The server already deleted the partner: drop it from the offline store too.
                    // A store failure is only logged and must not break the deletion.
                    val removed = runCatching {
                        JalvaViaApplication.getInstance().offlineDataStore.removeContact(contactId)
                    }
                    FileLogger.i(TAG, offlineCacheLogLine("deleted", removed))
                    // isDeleting is reset before onDeleted, so a screen that stays open does not
                    // keep a busy state.
                    _uiState.value = _uiState.value.copy(isDeleting = false)
                    onDeleted()
                } else {
                    val msg = ApiErrorHelper.reportHttpError(
                        response, "deleteContact", "Greška pri brisanju kontakta"
                    )
                    // onDeleted is not called on failure. The message stays in deleteError until
                    // clearDeleteError.
                    _uiState.value = _uiState.value.copy(isDeleting = false, deleteError = msg)
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "deleteContact")
                _uiState.value = _uiState.value.copy(
                    isDeleting = false,
                    deleteError = NetworkErrorHandler.parseException(e).userMessage
                )
            }
        }
    }

    fun clearDeleteError() {
        _uiState.value = _uiState.value.copy(deleteError = null)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}

/** The log line for what a partner [action] ("saved", "deleted") did to the offline cache. */
internal fun offlineCacheLogLine(action: String, outcome: Result<ContactCacheChange?>): String =
    outcome.fold(
        onSuccess = { change ->
            when (change) {
                null -> "Partner $action — offline cache not hydrated yet, left as it is"
                ContactCacheChange.ADDED -> "Partner $action — added to the offline cache"
                ContactCacheChange.UPDATED -> "Partner $action — updated in the offline cache"
                ContactCacheChange.REMOVED -> "Partner $action — removed from the offline cache"
                ContactCacheChange.NOT_CACHED -> "Partner $action — was not in the offline cache"
            }
        },
        onFailure = { "Partner $action — offline cache not updated (${it.javaClass.simpleName})" },
    )
