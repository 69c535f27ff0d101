/*
 * Backs a company settings form: it loads the company and its business units from the backend into
 * one immutable state exposed as a StateFlow, applies each field edit as a new copy of that state,
 * and sends only the changed groups on save. Each load, unit selection and successful save records
 * snapshots (savedCompany, savedBu) as the baseline the edited fields are measured against.
 * saveAll first runs the withFieldErrors extension, which flags problems only in dirty groups,
 * then saves the company before the business unit and skips the unit when the company save fails.
 */
package me.jalvavia.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.company.AddressRequest
import me.jalvavia.data.model.company.UpdateBusinessUnitRequest
import me.jalvavia.data.model.company.UpdateCompanyRequest
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

/**
 * Every change replaces _uiState.value with a copy, so each emission is a full consistent state
 * and readers never see a half-applied update.
 */
class CompanySettingsViewModel : ViewModel() {

    val companyService = JalvaViaApplication.instance.apiClient.companyService
    private val sessionManager = JalvaViaApplication.instance.sessionManager

    // Editing follows the same rule as the admin pages: only an explicit admin=false takes it away.
    private val _uiState = MutableStateFlow(CompanySettingsUiState(hasPermission = sessionManager.getNavigationSettings()?.access?.admin != false))
    val uiState: StateFlow<CompanySettingsUiState> = _uiState.asStateFlow()

    init {
        loadData()
        // Reload the form whenever the session signals that company data was refreshed.
        sessionManager.companyDataRefreshed
            .onEach { loadData() }
            .launchIn(viewModelScope)
    }

    /**
     * Discard everything the user has typed or changed since the last load (or save), by
     * reloading the saved values from the backend.
     */
    fun discardChanges() {
        FileLogger.i("CompanySettingsViewModel", "Podaci o firmi: edit discarded, reloading the saved values")
        // Reloading also clears field errors and re-seeds both snapshots. If the company request
        // fails, the typed company values are not overwritten and stay on screen beside the error.
        loadData()
    }

    /**
     * Runs in two steps, company first and business units second; a failed company response
     * returns before units are requested. All field errors and validationFailedAt are reset up
     * front so messages from an earlier validation do not survive a reload.
     */
    fun loadData() {
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(
                    isLoading = true,
                    error = null,
                    companyNameError = null,
                    companyStreetError = null,
                    companyCityError = null,
                    companyZipError = null,
                    buNameError = null,
                    buZipError = null,
                    validationFailedAt = 0L
                )

                // Load company data
                val companyResponse = withContext(Dispatchers.IO) {
                    // execute() is a blocking Retrofit call, which is why it runs on
                    // Dispatchers.IO rather than on the main dispatcher used by viewModelScope.
                    companyService.getMyCompany().execute()
                }
                if (companyResponse.isSuccessful && companyResponse.body() != null) {
                    val company = companyResponse.body()!!.data.company
                    // Build both mutable state and immutable snapshot
                    _uiState.value = _uiState.value.copy(
                        companyId = company.id,
                        companyName = company.name,
                        companyTaxNumber = company.taxNumber ?: "",
                        companyVatNumber = company.vatNumber ?: "",
                        companyStreet = company.address?.streetAndNumber ?: "",
                        companyCity = company.address?.city ?: "",
                        companyZipCode = company.address?.zipCode ?: "",
                        compactInvoiceHeader = company.compactInvoiceHeader ?: "",
                        compactInvoiceNote = company.compactInvoiceNote ?: ""
                    )
                    // Seed the snapshot from the same response (post-setState so both match backend)
                    _uiState.value = _uiState.value.copy(savedCompany = _uiState.value.companyFields)
                } else {
                    // isLoading is reset here because the return below skips the later reset.
                    val errorMsg = ApiErrorHelper.reportHttpError(companyResponse, "loadCompany", "Greška pri učitavanju podataka o firmi")
                    _uiState.value = _uiState.value.copy(isLoading = false, error = errorMsg)
                    return@launch
                }

                // Load business units
                val buResponse = withContext(Dispatchers.IO) {
                    companyService.getBusinessUnits().execute()
                }
                if (buResponse.isSuccessful && buResponse.body() != null) {
                    // A null list is treated as empty; selectedBu is then null and every unit
                    // field becomes an empty string.
                    val units = buResponse.body()!!.data.data ?: emptyList()
                    // Prefers the unit stored in the session and falls back to the first one; e.g.
                    // a session id of 7 with units [3, 5] selects unit 3.
                    val selectedBu = units.find { it.id == sessionManager.getBusinessUnitId() }
                        ?: units.firstOrNull()
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        businessUnits = units,
                        selectedBuId = selectedBu?.id,
                        buName = selectedBu?.name ?: "",
                        buFiscalCode = selectedBu?.fiscalCode ?: "",
                        buStreet = selectedBu?.address?.streetAndNumber ?: "",
                        buCity = selectedBu?.address?.city ?: "",
                        buZipCode = selectedBu?.address?.zipCode ?: ""
                    )
                    // Seed the BU snapshot once the mutable fields are final for this load
                    _uiState.value = _uiState.value.copy(savedBu = _uiState.value.buFields)
                } else {
                    // Company data stays loaded and no error is shown; businessUnits and savedBu
                    // keep their earlier values.
                    _uiState.value = _uiState.value.copy(isLoading = false)
                }
            } catch (e: Exception) {
                // Any exception from either request ends loading with the user message from
                // NetworkErrorHandler instead of leaving isLoading true.
                ApiErrorHelper.reportException(e, "loadCompanySettings")
                val networkError = NetworkErrorHandler.parseException(e)
                _uiState.value = _uiState.value.copy(isLoading = false, error = networkError.userMessage)
            }
        }
    }

    /**
     * An id missing from the loaded list is ignored. Switching overwrites the unit fields from the
     * list entry, so unsaved edits to the previous unit are dropped.
     */
    fun selectBusinessUnit(buId: Int) {
        val bu = _uiState.value.businessUnits.find { it.id == buId } ?: return
        _uiState.value = _uiState.value.copy(
            selectedBuId = bu.id,
            buName = bu.name,
            buFiscalCode = bu.fiscalCode ?: "",
            buStreet = bu.address?.streetAndNumber ?: "",
            buCity = bu.address?.city ?: "",
            buZipCode = bu.address?.zipCode ?: "",
            buNameError = null,
            buZipError = null
        )
        // The form has now been swapped to a different business unit —
        // re-seal the snapshot so the newly selected BU starts without dirty state.
        _uiState.value = _uiState.value.copy(savedBu = _uiState.value.buFields)
    }

    // Company field updates
    fun updateCompanyName(value: String) {
        _uiState.value = _uiState.value.copy(companyName = value, companyNameError = null)
    }

    fun updateCompanyStreet(value: String) {
        _uiState.value = _uiState.value.copy(companyStreet = value, companyStreetError = null)
    }

    fun updateCompanyCity(value: String) {
        _uiState.value = _uiState.value.copy(companyCity = value, companyCityError = null)
    }

    fun updateCompanyZipCode(value: String) {
        _uiState.value = _uiState.value.copy(companyZipCode = value, companyZipError = null)
    }

    fun updateCompactInvoiceHeader(value: String) {
        // Caps stored text at MAX_COMPACT_TEXT_LENGTH; a 5003-character paste keeps its first 5000
        // characters. These fields have no error entry to clear.
        val clamped = if (value.length > MAX_COMPACT_TEXT_LENGTH) value.take(MAX_COMPACT_TEXT_LENGTH) else value
        _uiState.value = _uiState.value.copy(compactInvoiceHeader = clamped)
    }

    fun updateCompactInvoiceNote(value: String) {
        val clamped = if (value.length > MAX_COMPACT_TEXT_LENGTH) value.take(MAX_COMPACT_TEXT_LENGTH) else value
        _uiState.value = _uiState.value.copy(compactInvoiceNote = clamped)
    }

    // Business unit field updates
    fun updateBuName(value: String) {
        _uiState.value = _uiState.value.copy(buName = value, buNameError = null)
    }

    /**
     * Unit street and city have no error field, since withFieldErrors checks only the unit name
     * and zip code.
     */
    fun updateBuStreet(value: String) {
        _uiState.value = _uiState.value.copy(buStreet = value)
    }

    fun updateBuCity(value: String) {
        _uiState.value = _uiState.value.copy(buCity = value)
    }

    fun updateBuZipCode(value: String) {
        _uiState.value = _uiState.value.copy(buZipCode = value, buZipError = null)
    }

    // Unified save: saves company first, then business unit
    fun saveAll() {
        // This captured state is used for the guard, validation and both requests, so edits typed
        // while the save runs are not sent.
        val state = _uiState.value
        // Guard: no changes or already saving
        if (!state.isDirty || state.isSaving) return
        // Block save if there are field validation errors and bump the focus nonce
        // so the first invalid field can be focused.
        val validated = state.withFieldErrors()
        // The copy with errors is written only on failure. System.nanoTime() gives each failed
        // attempt a new validationFailedAt even when the fields are unchanged, so the UI can react
        // to a repeated failure.
        if (validated.hasFieldErrors) {
            _uiState.value = validated.copy(validationFailedAt = System.nanoTime())
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(error = null, saveSuccess = false)

            var companyOk = true
            var buOk = true

            // Only save company if it changed
            if (state.companyDirty) {
                // saveCompany sets the error itself on failure; a false result here also blocks
                // the business unit save below.
                companyOk = saveCompany(state)
            }

            // Only save BU if company saved OK (or was skipped) and BU changed
            if (companyOk && state.buDirty) {
                // Uses the captured copy that passed validation, so business unit edits made
                // after saveAll started stay dirty and are checked on the next save.
                buOk = saveBusinessUnit(state)
            }

            // On any failure saveSuccess stays false and error holds the message set by the
            // failing step.
            if (companyOk && buOk) {
                _uiState.value = _uiState.value.copy(saveSuccess = true)
            }
        }
    }

    private suspend fun saveCompany(state: CompanySettingsUiState): Boolean {
        // Without a companyId, which only a successful load sets, this returns false without
        // setting an error, so saveAll ends with neither success nor a message.
        val companyId = state.companyId ?: return false
        _uiState.value = _uiState.value.copy(isSavingCompany = true)
        return try {
            // Blank address parts and a blank name are sent as null, while the compact header and
            // note are sent as they are, even when empty.
            val address = AddressRequest(
                streetAndNumber = state.companyStreet.ifBlank { null },
                city = state.companyCity.ifBlank { null },
                zipCode = state.companyZipCode.ifBlank { null }
            )
            val request = UpdateCompanyRequest(
                name = state.companyName.ifBlank { null },
                address = address,
                compactInvoiceHeader = state.compactInvoiceHeader,
                compactInvoiceNote = state.compactInvoiceNote
            )
            val response = withContext(Dispatchers.IO) {
                companyService.updateCompany(companyId, request).execute()
            }
            if (!response.isSuccessful) {
                val errorMsg = ApiErrorHelper.reportHttpError(response, "saveCompany", "Greška pri čuvanju podataka o firmi")
                _uiState.value = _uiState.value.copy(isSavingCompany = false, error = errorMsg)
                return false
            }
            // Success — update local company name, cached company snapshot and state baseline
            sessionManager.saveCompanyName(state.companyName)
            refreshCachedCompanySnapshotFromState(state)
            // The baseline comes from the captured state, so edits made during the request still
            // differ from it and remain unsaved.
            _uiState.value = _uiState.value.copy(
                isSavingCompany = false,
                savedCompany = state.companyFields
            )
            true
        } catch (e: Exception) {
            ApiErrorHelper.reportException(e, "saveCompany")
            val networkError = NetworkErrorHandler.parseException(e)
            _uiState.value = _uiState.value.copy(isSavingCompany = false, error = networkError.userMessage)
            false
        }
    }

    private suspend fun saveBusinessUnit(state: CompanySettingsUiState): Boolean {
        // As with the company, a missing unit id fails silently with no error set.
        val buId = state.selectedBuId ?: return false
        _uiState.value = _uiState.value.copy(isSavingBu = true)
        return try {
            val buAddress = AddressRequest(
                streetAndNumber = state.buStreet.ifBlank { null },
                city = state.buCity.ifBlank { null },
                zipCode = state.buZipCode.ifBlank { null }
            )
            val buRequest = UpdateBusinessUnitRequest(
                name = state.buName.ifBlank { null },
                addressData = buAddress
            )
            val buResponse = withContext(Dispatchers.IO) {
                companyService.updateBusinessUnit(buId, buRequest).execute()
            }
            if (!buResponse.isSuccessful) {
                val errorMsg = ApiErrorHelper.reportHttpError(buResponse, "saveBusinessUnit", "Greška pri čuvanju podataka o poslovnoj jedinici")
                _uiState.value = _uiState.value.copy(isSavingBu = false, error = errorMsg)
                return false
            }
            // Success — update local BU list and baseline seal
            val updatedBu = buResponse.body()?.data
            // Replaces only the entry with the saved id by the unit returned in the body; with no
            // body the list is kept unchanged.
            val updatedList = if (updatedBu != null) {
                _uiState.value.businessUnits.map { if (it.id == buId) updatedBu else it }
            } else _uiState.value.businessUnits
            // If the user switched units while the request ran, selectBusinessUnit has already
            // sealed the new unit, so its snapshot is left as is.
            _uiState.value = _uiState.value.copy(
                isSavingBu = false,
                // Sealed only while the form still shows the unit that was saved.
                savedBu = if (_uiState.value.selectedBuId == buId) state.buFields else _uiState.value.savedBu,
                businessUnits = updatedList
            )
            true
        } catch (e: Exception) {
            ApiErrorHelper.reportException(e, "saveBusinessUnit")
            val networkError = NetworkErrorHandler.parseException(e)
            _uiState.value = _uiState.value.copy(isSavingBu = false, error = networkError.userMessage)
            false
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun clearSuccessFlag() {
        _uiState.value = _uiState.value.copy(saveSuccess = false)
    }

    /**
     * Called after a successful company save: writes the compact invoice header and note
     * from the current UI state into the cached company snapshot. If there is no cached
     * snapshot yet, nothing is done.
     */
    private fun refreshCachedCompanySnapshotFromState(state: CompanySettingsUiState) {
        // Exceptions are swallowed so a cache failure cannot turn a save that already succeeded
        // into a reported failure. Blank text is cached as null, although the request sent it as
        // an empty string.
        try {
            val app = JalvaViaApplication.instance
            val cached = app.settingsManager.getCachedCompanySnapshot() ?: return
            app.settingsManager.cacheCompanySnapshot(
                cached.copy(
                    compactInvoiceHeader = state.compactInvoiceHeader.ifBlank { null },
                    compactInvoiceNote = state.compactInvoiceNote.ifBlank { null },
                )
            )
        } catch (_: Exception) {}
    }

    companion object {
        /**
         * Shared limit for both compact invoice setters.
         */
        private const val MAX_COMPACT_TEXT_LENGTH = 5000
    }
}

/** Poštanski broj: tačno 5 cifara. */
private val ZIP_CODE = Regex("^\\d{5}$")

/**
 * A blank value passes because the zip code is optional. The value is trimmed before matching, so
 * " 11000 " passes, while "1100" and "11000a" fail.
 */
private fun zipError(value: String): String? =
    if(value.isNotBlank() && !ZIP_CODE.matches(value.trim())) {
        "Poštanski broj ima 5 cifara"
    } else {
        null
    }

/**
 * Prikazuje greške polja tek kad je obrazac „dirty" — i to samo ona grupa koja
 * je dirty.
 */
fun CompanySettingsUiState.withFieldErrors(): CompanySettingsUiState = copy(
    companyNameError = if(companyDirty) {
        // The blank check comes first, so whitespace alone gets the missing-name message; " A "
        // trims to "A", one character, and gets the minimum-length message.
        when {
            companyName.isBlank() -> "Unesite naziv firme"
            companyName.trim().length < 2 -> "Naziv firme mora imati bar 2 znaka"
            else -> null
        }
    } else {
        // A clean group gets null, so its earlier messages disappear the next time validation
        // runs.
        null
    },
    companyStreetError = if(companyDirty && companyStreet.isBlank()) {
        "Unesite ulicu i broj"
    } else {
        null
    },
    companyCityError = if(companyDirty && companyCity.isBlank()) {
        "Unesite grad"
    } else {
        null
    },
    companyZipError = if(companyDirty) {
        // Unlike street and city, an empty zip code is accepted; only a non-blank value in the
        // wrong format is flagged.
        zipError(companyZipCode)
    } else {
        null
    },
    buNameError = if(buDirty && buName.isBlank()) {
        "Unesite naziv poslovne jedinice"
    } else {
        null
    },
    buZipError = if(buDirty) {
        // Business unit street and city are never required, so only the name and the zip format
        // can block a unit save.
        zipError(buZipCode)
    } else {
        null
    },
)
