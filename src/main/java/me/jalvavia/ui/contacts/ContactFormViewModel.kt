package me.jalvavia.ui.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.BusinessRegistryLookup
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.ContactRequest
import me.jalvavia.data.model.CrpsField
import me.jalvavia.data.model.CrpsPrefillStatus
import me.jalvavia.data.model.CrpsSnapshot
import me.jalvavia.data.model.IdentificationType
import me.jalvavia.data.model.isLookupablePib
import me.jalvavia.data.model.resolveIdentificationTypeForCountry
import me.jalvavia.data.sync.toSyncContact
import me.jalvavia.ui.common.isOfflineNow
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.IdentificationValidator
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.isValidEmail
import me.jalvavia.util.log.FileLogger

/**
 * Runs in three modes: create (no contactId), partner edit (contactId set) and buyer edit
 * (buyerEdit set). When buyerEdit is set it takes precedence over contactId at save time.
 */
@OptIn(FlowPreview::class)
class ContactFormViewModel(
    /** Null for create mode, partner ID for edit mode. */
    internal val contactId: Int? = null,
    /**
     * Set when the form edits the buyer of a sale. Null for the normal Partneri create/edit.
     */
    private val buyerEdit: BuyerEditRequest? = null
) : ViewModel() {

    private var loadedContact: Contact? = null

    internal val invoiceService = JalvaViaApplication.instance.apiClient.invoiceService

    val isEditMode: Boolean = contactId != null

    /** True when this form edits the invoice buyer of a sale (see [buyerEdit]). */
    val isBuyerEdit: Boolean = buyerEdit != null

    internal val _uiState = MutableStateFlow(ContactFormUiState(buyerTarget = buyerEdit?.target))
    val uiState: StateFlow<ContactFormUiState> = _uiState.asStateFlow()

    // ID-number availability check (debounced). The value carries a sequence number, so
    // re-entering the same number emits again instead of being dropped as a duplicate.
    private val _idNumberToCheck = MutableStateFlow<IdCheckRequest?>(null)

    /** Consecutive-duplicate-resistant wrapper for [_idNumberToCheck] / [_pibToLookup]. */
    internal data class IdCheckRequest(val value: String, val seq: Long)

    private var idCheckSeq = 0L

    /**
     * The sequence is bumped before use, so the first request carries seq 1. A null value consumes
     * no sequence number and yields null.
     */
    private fun idCheckOf(value: String?): IdCheckRequest? =
        value?.let { IdCheckRequest(it, ++idCheckSeq) }

    // PIB ready for the CRPS lookup (debounced). Armed only once the availability check has
    // accepted the number as unassigned.
    private val _pibToLookup = MutableStateFlow<IdCheckRequest?>(null)

    // Number the form was loaded with — in edit mode the CRPS lookup is skipped for it.
    private var initialIdentificationNumber: String = ""

    // PIB whose lookup result was already auto-applied; reset when the number changes.
    private var handledPib: String? = null

    // Field values from before a prefill, for the one-tap undo.
    private var prefillSnapshot: CrpsSnapshot? = null

    // Clears the prefill flash after a short delay.
    private var crpsFlashJob: Job? = null

    init {
        // An invoice-only buyer edit needs no network. The form is filled from the sale's buyer,
        // and that buyer also becomes loadedContact.
        if (buyerEdit != null && buyerEdit.target is BuyerSaveTarget.InvoiceOnly) {
            // No partner to load — the buyer as it stands on the sale is the draft.
            fillFrom(buyerEdit.buyer)
        } else if (isEditMode && contactId != null) {
            loadContact(contactId)
        }

        viewModelScope.launch {
            // Each request has a fresh seq, so distinctUntilChanged passes a re-entered number.
            // Within 500 ms only the last value survives, and null or blank values never start a
            // check.
            _idNumberToCheck
                .debounce(500)
                .distinctUntilChanged()
                .filterNotNull()
                .filter { it.value.isNotBlank() }
                .collectLatest { request ->
                    checkIdNumberAvailability(request.value)
                }
        }

        // PIB accepted → fetch the CRPS data; a disarmed lookup puts the lane back to idle.
        viewModelScope.launch {
            // lookupBusinessRegistry suspends, so collectLatest cancels an in-flight lookup when a
            // newer request or a null arrives. Two nulls in a row pass distinctUntilChanged only
            // once, so setCrpsIdle runs once.
            _pibToLookup
                .debounce(400)
                .distinctUntilChanged()
                .collectLatest { request ->
                    if (request == null) setCrpsIdle() else lookupBusinessRegistry(request.value)
                }
        }
    }

    /**
     * Arm the CRPS PIB lookup for a number confirmed unassigned: a lookupable MNE PIB that is
     * not the number the form was loaded with in edit mode.
     */
    private fun armCrpsLookup(number: String, type: IdentificationType?, country: String) {
        // Both sides are trimmed. In edit mode, a form loaded with "123" and now holding " 123 "
        // counts as the original number and is not looked up.
        val trimmed = number.trim()
        val isOriginalInEditMode = isEditMode && initialIdentificationNumber.isNotBlank() &&
            trimmed == initialIdentificationNumber.trim()
        // Arming needs all four conditions. Any miss writes null, which the collector turns into
        // an idle lane after the debounce.
        _pibToLookup.value =
            if (type == IdentificationType.PIB && country == "MNE" && trimmed.isLookupablePib() &&
                !isOriginalInEditMode
            ) idCheckOf(trimmed) else null
    }

    fun undoCrpsPrefill() {
        // Undo is one-shot. Without a snapshot (nothing prefilled, or already undone), this
        // returns without touching the form.
        val snapshot = prefillSnapshot ?: return
        // Only the five prefilled fields are restored; the identification number, type and country
        // stay as they are. crpsUndone marks that the entry can be reapplied.
        _uiState.value = _uiState.value.copy(
            name = snapshot.name,
            street = snapshot.street,
            city = snapshot.city,
            email = snapshot.email,
            phone = snapshot.phone,
            crpsApplied = false,
            crpsUndone = true
        )
        prefillSnapshot = null
        scheduleCrpsFlashClear()
    }

    fun reapplyCrpsPrefill() {
        // Reapplying uses the entry kept from the last FOUND lookup and takes a fresh snapshot of
        // the current values, so undo works again.
        val entry = _uiState.value.crpsEntry ?: return
        applyCrpsEntry(entry)
    }

    /** Clear the prefill flash after a delay; a newer prefill or undo restarts the timer. */
    private fun scheduleCrpsFlashClear() {
        // Cancelling first stops an older timer from clearing the flash of a newer prefill.
        crpsFlashJob?.cancel()
        crpsFlashJob = viewModelScope.launch {
            delay(1400)
            _uiState.value = _uiState.value.copy(crpsFlashFields = emptySet())
        }
    }

    fun retryCrpsLookup() {
        // Retry does nothing unless a lookup is currently armed.
        _pibToLookup.value?.value?.let { pib ->
            // An explicit retry may prefill again.
            handledPib = null
            // This runs outside the collector, so a newer armed request does not cancel it.
            viewModelScope.launch { lookupBusinessRegistry(pib) }
        }
    }

    fun retryLoad() {
        contactId?.let { loadContact(it) }
    }

    private fun loadContact(id: Int) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, loadError = null)

            try {
                // execute() blocks, hence the IO dispatcher.
                val response = withContext(Dispatchers.IO) { invoiceService.getContact(id).execute() }
                if (response.isSuccessful && response.body() != null) {
                    fillFrom(response.body()!!.data)
                } else {
                    val msg = ApiErrorHelper.reportHttpError(response, "loadContact", "Greška pri učitavanju kontakta")
                    _uiState.value = _uiState.value.copy(isLoading = false, loadError = msg)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "loadContact")
                // Only an IOException during a buyer edit falls back to the sale's buyer. Any
                // other exception, or any load outside a buyer edit, shows loadError instead.
                if (buyerEdit != null && e is IOException) {
                    // No answer while editing a sale's buyer — keep the edit on the sale and
                    // fill the form from the buyer as it stands on the sale.
                    FileLogger.w(TAG, "[BuyerEdit] The partner did not load (no answer) — the edit stays on this sale (offline)")
                    // Switching the target to invoice-only makes saveBuyerEdit keep the edit on
                    // the sale and send no PATCH.
                    _uiState.value = _uiState.value.copy(
                        buyerTarget = BuyerSaveTarget.InvoiceOnly(InvoiceOnlyReason.OFFLINE)
                    )
                    fillFrom(buyerEdit.buyer)
                    return@launch
                }
                val parsed = NetworkErrorHandler.parseException(e)
                _uiState.value = _uiState.value.copy(isLoading = false, loadError = parsed.userMessage)
            }
        }
    }

    private fun fillFrom(contact: Contact) {
        loadedContact = contact
        // This becomes the baseline for skipping the CRPS lookup in edit mode. A null number
        // becomes "", which disables that skip.
        initialIdentificationNumber = contact.identificationNumber.orEmpty()
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            loadError = null,
            name = contact.name,
            identificationNumber = contact.identificationNumber.orEmpty(),
            identificationType = contact.identificationType,
            street = contact.street.orEmpty(),
            city = contact.city.orEmpty(),
            postalCode = contact.postalCode.orEmpty(),
            // Contacts default to MNE.
            country = contact.country ?: "MNE",
            phone = contact.phone.orEmpty(),
            email = contact.email.orEmpty(),
            secondaryEmail = contact.secondaryEmail.orEmpty(),
            secondaryVatNumber = contact.secondaryVatNumber.orEmpty(),
            bankAccount = contact.bankAccount.orEmpty(),
            notes = contact.notes.orEmpty(),
            taxCardNumber = contact.taxCardNumber.orEmpty()
        )
        // The loaded values are the baseline every later patch is diffed against.
        _uiState.value = _uiState.value.copy(original = _uiState.value.edits)
    }

    /**
     * Every branch copies the state as it was before this call, so one field changes per call.
     */
    fun updateField(field: ContactField, value: String) {
        _uiState.value = when (field) {
            ContactField.NAME -> _uiState.value.copy(name = value)
            ContactField.ID_NUMBER -> {
                // Blank input is not validated; it gets no error and no availability check.
                val validationError = if (value.isNotBlank()) {
                    IdentificationValidator.validate(value, _uiState.value.identificationType)
                } else null
                // The availability check is requested only for a non-blank number that passes
                // format validation. Otherwise null is emitted, which stops any pending check.
                _idNumberToCheck.value = idCheckOf(
                    value.takeIf { it.isNotBlank() && validationError == null }
                )
                val updated = _uiState.value.copy(
                    identificationNumber = value,
                    idNumberError = validationError
                )
                // A changed number may be prefilled again.
                if (value.trim() != _uiState.value.identificationNumber.trim()) {
                    handledPib = null
                    prefillSnapshot = null
                }
                updated
            }
            ContactField.STREET -> _uiState.value.copy(street = value)
            ContactField.CITY -> _uiState.value.copy(city = value)
            ContactField.POSTAL_CODE -> _uiState.value.copy(postalCode = value)
            ContactField.PHONE -> _uiState.value.copy(phone = value)
            ContactField.EMAIL -> _uiState.value.copy(email = value)
            ContactField.SECONDARY_EMAIL -> _uiState.value.copy(secondaryEmail = value)
            ContactField.SECONDARY_VAT_NUMBER -> _uiState.value.copy(secondaryVatNumber = value)
            ContactField.BANK_ACCOUNT -> _uiState.value.copy(bankAccount = value)
            ContactField.NOTES -> _uiState.value.copy(notes = value)
            ContactField.TAX_CARD_NUMBER -> _uiState.value.copy(taxCardNumber = value)
        }
        // A CRPS lookup armed for the old number must not prefill into the new one.
        if (field == ContactField.ID_NUMBER) disarmCrpsLookup()
    }

    /** Disarm a CRPS lookup whose subject the operator has left behind. */
    private fun disarmCrpsLookup() {
        // If the lookup is already disarmed this emits nothing. Otherwise the collector moves the
        // lane to idle after the debounce.
        _pibToLookup.value = null
        handledPib = null
        prefillSnapshot = null
    }

    /** Reset the CRPS lane to idle: status, entry and flash. */
    internal fun setCrpsIdle() {
        handledPib = null
        prefillSnapshot = null
        _uiState.value = _uiState.value.copy(
            crpsStatus = CrpsPrefillStatus.IDLE,
            crpsEntry = null,
            crpsApplied = false,
            crpsUndone = false,
            crpsFlashFields = emptySet()
        )
    }

    internal suspend fun lookupBusinessRegistry(pib: String) {
        // LOADING is shown before the request, so the UI reflects the lookup while it waits.
        _uiState.value = _uiState.value.copy(crpsStatus = CrpsPrefillStatus.LOADING)
        try {
            val response = withContext(Dispatchers.IO) {
                invoiceService.lookupBusinessByPib(pib).execute()
            }
            // An answer for a lookup that is no longer armed must not touch the form.
            if (_pibToLookup.value?.value != pib) return
            val entry = response.body()?.data
            // A successful response with a null body falls through to the status branches. A 2xx
            // code there ends as UNAVAILABLE.
            if (response.isSuccessful && entry != null) {
                // The registry answered for a different number.
                if (entry.identificationNumber != pib) {
                    _uiState.value = _uiState.value.copy(
                        crpsStatus = CrpsPrefillStatus.NOT_FOUND,
                        crpsEntry = null
                    )
                    return
                }
                _uiState.value = _uiState.value.copy(
                    crpsStatus = CrpsPrefillStatus.FOUND,
                    crpsEntry = entry
                )
                // Auto-prefill once per looked-up business.
                if (handledPib != entry.identificationNumber) {
                    handledPib = entry.identificationNumber
                    applyCrpsEntry(entry)
                }
            } else if (response.code() == 403) {
                // Forbidden — back to idle without a message.
                _uiState.value = _uiState.value.copy(crpsStatus = CrpsPrefillStatus.IDLE, crpsEntry = null)
            } else if (response.code() == 404 || response.code() == 400) {
                // Both 404 and 400 read as "not in the registry".
                _uiState.value = _uiState.value.copy(crpsStatus = CrpsPrefillStatus.NOT_FOUND, crpsEntry = null)
            } else {
                _uiState.value = _uiState.value.copy(crpsStatus = CrpsPrefillStatus.UNAVAILABLE, crpsEntry = null)
            }
        } catch (e: Exception) {
            ApiErrorHelper.reportSilentFailure(e, "lookupBusinessRegistry")
            _uiState.value = _uiState.value.copy(crpsStatus = CrpsPrefillStatus.UNAVAILABLE, crpsEntry = null)
        }
    }

    /**
     * Apply a CRPS entry to the form. The name is always taken; street, city, email and phone
     * only where the registry has a non-blank value. The filled fields flash briefly.
     */
    private fun applyCrpsEntry(entry: BusinessRegistryLookup) {
        val state = _uiState.value
        // Captured before the prefill — the one-shot undo reverts to this.
        prefillSnapshot = CrpsSnapshot(state.name, state.street, state.city, state.email, state.phone)
        // Flash fields mirror the overwrite rules below. An entry with street "" and city "X"
        // flashes NAME and CITY and keeps the current street.
        val flashFields = mutableSetOf(CrpsField.NAME)
        if (!entry.street.isNullOrBlank()) flashFields += CrpsField.STREET
        if (!entry.city.isNullOrBlank()) flashFields += CrpsField.CITY
        if (!entry.email.isNullOrBlank()) flashFields += CrpsField.EMAIL
        if (!entry.phone.isNullOrBlank()) flashFields += CrpsField.PHONE

        // This copies from the state captured above rather than re-reading _uiState, so the
        // snapshot and the prefill share one base.
        _uiState.value = state.copy(
            name = entry.name,
            street = entry.street?.takeIf { it.isNotBlank() } ?: state.street,
            city = entry.city?.takeIf { it.isNotBlank() } ?: state.city,
            phone = entry.phone?.takeIf { it.isNotBlank() } ?: state.phone,
            email = entry.email?.takeIf { it.isNotBlank() } ?: state.email,
            crpsApplied = true,
            crpsUndone = false,
            crpsFlashFields = flashFields
        )
        scheduleCrpsFlashClear()
    }

    fun updateIdentificationType(type: IdentificationType?) {
        // Re-validate the number under the new type in the same update.
        val number = _uiState.value.identificationNumber
        // A blank number is not validated under the new type.
        val error = if (number.isNotBlank()) IdentificationValidator.validate(number, type) else null
        _uiState.value = _uiState.value.copy(
            identificationType = type,
            idNumberError = error
        )
        // The same number is re-emitted with a new seq, so it is checked again under the new type
        // even though it did not change.
        _idNumberToCheck.value = idCheckOf(
            number.takeIf { it.isNotBlank() && error == null }
        )
        // A CRPS lookup made under the old type must not prefill into the new one.
        disarmCrpsLookup()
    }

    /**
     * Switch the buyer's country. When the country implies a different identification type,
     * the number is re-validated under that type.
     */
    fun updateCountry(country: String) {
        val current = _uiState.value.identificationType
        // This decides whether the country change also changes the identification type.
        val suggested = resolveIdentificationTypeForCountry(country, current)
        // The type is unchanged, so there is no re-validation. The check is still re-requested,
        // because arming the CRPS lookup depends on the country (only "MNE").
        if (suggested == current) {
            _uiState.value = _uiState.value.copy(country = country)
            disarmCrpsLookup()
            // This sends any non-blank number, including one that currently has a format error.
            _idNumberToCheck.value = idCheckOf(
                _uiState.value.identificationNumber.takeIf { it.isNotBlank() }
            )
            return
        }
        val number = _uiState.value.identificationNumber
        val error = if (number.isNotBlank()) IdentificationValidator.validate(number, suggested) else null
        _uiState.value = _uiState.value.copy(
            country = country,
            identificationType = suggested,
            idNumberError = error
        )
        _idNumberToCheck.value = idCheckOf(
            number.takeIf { it.isNotBlank() && error == null }
        )
        disarmCrpsLookup()
    }

    internal fun checkIdNumberAvailability(idNumber: String) {
        // This launches its own coroutine and returns at once.
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    invoiceService.checkIdNumber(idNumber, contactId).execute()
                }
                // An answer for a number the operator has since changed is dropped.
                if (idNumber != _uiState.value.identificationNumber) return@launch
                // A non-success response changes nothing, and neither the error nor the CRPS lane
                // moves.
                if (response.isSuccessful && response.body() != null) {
                    val available = response.body()!!.data.available
                    // "Available" clears idNumberError, replacing any earlier error on the field.
                    _uiState.value = _uiState.value.copy(
                        idNumberError = if (!available) "Identifikacioni broj je zauzet" else null
                    )
                    // A number confirmed unassigned arms the CRPS lookup.
                    if (available) {
                        // Type and country are read at answer time, so a change made while the
                        // check ran is respected.
                        armCrpsLookup(
                            idNumber,
                            _uiState.value.identificationType,
                            _uiState.value.country
                        )
                    } else {
                        disarmCrpsLookup()
                        // The lane is reset right away, rather than waiting for the debounced null
                        // from the disarm.
                        _uiState.value = _uiState.value.copy(
                            crpsStatus = CrpsPrefillStatus.IDLE,
                            crpsEntry = null,
                            crpsApplied = false,
                            crpsUndone = false,
                            crpsFlashFields = emptySet()
                        )
                    }
                }
            } catch (e: Exception) {
                // Do not block the save on a network failure — just log it
                ApiErrorHelper.reportSilentFailure(e, "checkIdNumberAvailability")
            }
        }
    }

    fun save() {
        val state = _uiState.value
        // Checks run in order and the first failure wins. Each failure writes error on the
        // state captured at the tap.
        if (state.name.isNullOrBlank()) {
            _uiState.value = state.copy(error = "Ime/Naziv je obavezno polje.")
            return
        }
        if (state.identificationNumber.isNullOrBlank()) {
            _uiState.value = state.copy(error = "Identifikacioni broj je obavezan.")
            return
        }
        if (!state.email.isNullOrBlank() && !isValidEmail(state.email)) {
            _uiState.value = state.copy(error = "Unesite ispravnu e-mail adresu.")
            return
        }
        if (!state.secondaryEmail.isNullOrBlank() && !isValidEmail(state.secondaryEmail)) {
            _uiState.value = state.copy(error = "Unesite ispravnu e-mail adresu.")
            return
        }
        if (state.identificationType == null) {
            _uiState.value = state.copy(error = "Tip identifikacije je obavezan")
            return
        }

        // Validate the identification number against the selected type BEFORE the request,
        // so a malformed number never hits the backend.
        val formatError = IdentificationValidator.validate(
            state.identificationNumber,
            state.identificationType
        )
        if (formatError != null) {
            // Also setting idNumberError shows the message on the field itself.
            _uiState.value = state.copy(error = formatError, idNumberError = formatError)
            return
        }
        // Block the save when the availability check rejected this number.
        if (state.idNumberError != null) {
            _uiState.value = state.copy(
                error = state.idNumberError
            )
            return
        }
        // Refused when taxCardRepeatsIdNumber matches the tax card number against the
        // identification number.
        if (taxCardRepeatsIdNumber(state.taxCardNumber, state.identificationNumber)) {
            _uiState.value = state.copy(
                error = "Ovo je broj diplomatske kartice — ovdje upišite broj pasoša."
            )
            return
        }

        // The captured state is what gets saved, so typing after the tap is not sent.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, error = null)

            if (buyerEdit != null) {
                saveBuyerEdit(state, buyerEdit)
            } else if (isEditMode && contactId != null) {
                savePartnerEdit(state, contactId)
            } else {
                createPartner(state)
            }
        }
    }

    /** Create flow — POST a new partner built from the form; blank fields are sent as null. */
    private suspend fun createPartner(state: ContactFormUiState) {
        try {
            // Only taxCardNumber is trimmed before the null check. Other fields become null when
            // blank but are otherwise sent as typed. clientType is always "CUSTOMER".
            val request = ContactRequest(
                name = state.name,
                identificationNumber = state.identificationNumber.ifBlank { null },
                identificationType = state.identificationType?.name,
                secondaryVatNumber = state.secondaryVatNumber.ifBlank { null },
                taxCardNumber = state.taxCardNumber.trim().ifEmpty { null },
                street = state.street.ifBlank { null },
                city = state.city.ifBlank { null },
                postalCode = state.postalCode.ifBlank { null },
                country = state.country,
                phone = state.phone.ifBlank { null },
                email = state.email.ifBlank { null },
                secondaryEmail = state.secondaryEmail.ifBlank { null },
                bankAccount = state.bankAccount.ifBlank { null },
                notes = state.notes.ifBlank { null },
                type = "CUSTOMER"
            )

            val response = withContext(Dispatchers.IO) {
                invoiceService.createContact(request).execute()
            }
            // A success with a null body still closes as saved, with savedContact null and nothing
            // cached.
            if (response.isSuccessful) {
                val saved = response.body()?.data
                // Keep the offline cache in step with the saved partner.
                saved?.let { cacheSavedPartner(it) }
                _uiState.value = _uiState.value.copy(
                    isSaving = false,
                    saveSuccess = true,
                    savedContact = saved
                )
            } else {
                val errorMsg = ApiErrorHelper.reportHttpError(response, "saveContact", SAVE_REFUSED)
                failSave(errorMsg)
            }
        } catch (e: Exception) {
            failSave(e)
        }
    }

    /** Edit flow — PATCH the loaded partner with ONLY the changed fields. */
    private suspend fun savePartnerEdit(state: ContactFormUiState, id: Int) {
        // Without a loaded baseline, the diff runs against the defaults of an empty form.
        val fields = partnerPatch(state.original ?: ContactFormUiState().edits, state.edits)

        // An empty patch means nothing was sent, yet the form still closes as saved.
        if (fields.isEmpty()) {
            // Nothing changed — no request, the form closes as saved.
            _uiState.value = _uiState.value.copy(isSaving = false, saveSuccess = true)
            return
        }

        FileLogger.i(TAG, "Partner edit: PATCH with only the changed fields (${fields.keys.joinToString()})")
        try {
            val response = withContext(Dispatchers.IO) {
                invoiceService.updateContact(id, fields).execute()
            }
            if (response.isSuccessful) {
                val saved = response.body()?.data
                // Refresh the offline cache the same way as create.
                saved?.let { cacheSavedPartner(it) }
                _uiState.value = _uiState.value.copy(isSaving = false, saveSuccess = true, savedContact = saved)
            } else {
                val errorMsg = ApiErrorHelper.reportHttpError(response, "saveContact", SAVE_REFUSED)
                failSave(errorMsg)
            }
        } catch (e: Exception) {
            failSave(e)
        }
    }

    /** Surface a save failure as an operator-facing message. */
    private fun failSave(message: String) {
        _uiState.value = _uiState.value.copy(
            isSaving = false,
            error = message
        )
    }

    private fun failSave(e: Exception) {
        ApiErrorHelper.reportException(e, "saveContact")
        val parsed = NetworkErrorHandler.parseException(e)
        // Offline terminal or failed DNS: say the connection is missing.
        val offline = isOfflineNow() ||
            parsed.errorType == NetworkErrorHandler.ErrorType.DNS_FAILURE
        // Offline gets a fixed message; otherwise the parsed message is shown. Nothing is queued
        // for later either way.
        failSave(
            if (offline) {
                FileLogger.w(TAG, "Partner save got no answer with the terminal offline — refused in one line, nothing queued")
                "Nema internet veze — partner nije sačuvan."
            } else {
                parsed.userMessage
            }
        )
    }

    /**
     * Buyer-edit flow. An invoice-only target keeps the edit on the sale; otherwise the changed
     * fields are PATCHed to the partner, and the response decides the outcome handed back to
     * the sale.
     */
    private suspend fun saveBuyerEdit(state: ContactFormUiState, request: BuyerEditRequest) {
        val draft = state.edits
        // loadedContact is null when the partner never loaded (a non-IO failure). In that case the
        // sale's buyer stands in.
        val recorded = loadedContact ?: request.buyer

        // A target set during load (offline fallback) overrides the one in the request.
        val target = state.buyerTarget ?: request.target
        if (target is BuyerSaveTarget.InvoiceOnly) {
            FileLogger.i(TAG, "[BuyerEdit] Edit kept on this sale only (${target.reason.logName}) — Partneri not touched")
            finishBuyerEdit(draft.appliedTo(recorded), BuyerEditOutcome.InvoiceOnly(target.reason))
            return
        }

        // Diff against the values the form was loaded with.
        val fields = partnerPatch(state.original ?: draft, draft)
        if (fields.isEmpty()) {
            FileLogger.i(TAG, "[BuyerEdit] Nothing differs from the partner — no request, the sale takes the partner as loaded")
            // The recorded partner is handed back as it was; draft values are not applied.
            finishBuyerEdit(recorded, BuyerEditOutcome.SavedToPartner(false))
            return
        }

        try {
            val response = withContext(Dispatchers.IO) {
                // This patches the sale buyer's id, not contactId.
                invoiceService.updateContact(request.buyer.id, fields).execute()
            }
            if (response.isSuccessful) {
                // A success without a body falls back to the draft applied to the recorded
                // partner, and that is what gets cached.
                val updatedPartner = response.body()?.data ?: draft.appliedTo(recorded)
                cacheSavedPartner(updatedPartner)
                FileLogger.i(TAG, "[BuyerEdit] Edit saved to the sale and the partner (${fields.keys.joinToString()})")
                finishBuyerEdit(updatedPartner, BuyerEditOutcome.SavedToPartner(true))
            } else {
                // A failed read of the error body must not turn the refusal into "no answer".
                val errorBody = try {
                    withContext(Dispatchers.IO) { response.errorBody()?.string() }
                } catch (e: Exception) {
                    null
                }
                ApiErrorHelper.reportHttpErrorBody(
                    response.code(), errorBody, "saveBuyerEdit", SAVE_REFUSED
                )
                // A blank parsed message becomes null and is passed as duplicateField.
                val apiError = ApiErrorHelper.parseApiErrorBody(errorBody, "")
                val duplicateField = apiError.ifBlank { null }
                onBuyerEditFailed(
                    classifyPartnerSaveFailure(
                        response.code(),
                        ApiErrorHelper.parseApiErrorCode(errorBody),
                        duplicateField
                    ),
                    draft, recorded
                )
            }
        } catch (e: IOException) {
            // An IOException is classified with no status, code or field.
            ApiErrorHelper.reportException(e, "saveBuyerEdit")
            // No answer — classified without a status.
            onBuyerEditFailed(classifyPartnerSaveFailure(null, null, null), draft, recorded)
        } catch (e: Exception) {
            ApiErrorHelper.reportException(e, "saveBuyerEdit")
            // Any other failure keeps the edit on the sale only.
            onBuyerEditFailed(
                PartnerSaveFailure.InvoiceOnly(null, PartnerNotUpdatedReason.SERVER), draft, recorded
            )
        }
    }

    /**
     * Route a failed partner save. [PartnerSaveFailure.KeepOpen] keeps the form open with the
     * error and saves nothing; [PartnerSaveFailure.InvoiceOnly] keeps the edit on the sale only.
     */
    private fun onBuyerEditFailed(
        failure: PartnerSaveFailure,
        draft: ContactEdits,
        recorded: Contact
    ) {
        when (failure) {
            is PartnerSaveFailure.KeepOpen -> {
                FileLogger.w(TAG, "[BuyerEdit] Partner update refused (HTTP ${failure.status}) — form kept open, nothing saved")
                // A failure without its own idNumberError keeps the field's current error.
                _uiState.value = _uiState.value.copy(
                    isSaving = false,
                    error = failure.error,
                    idNumberError = failure.idNumberError ?: _uiState.value.idNumberError
                )
            }
            is PartnerSaveFailure.InvoiceOnly -> {
                val cause = failure.status?.let { "HTTP $it" } ?: "no answer"
                FileLogger.w(TAG, "[BuyerEdit] Partner not updated (${failure.reason.logName}, $cause) — the edit stays on this sale")
                finishBuyerEdit(
                    draft.appliedTo(recorded),
                    BuyerEditOutcome.PartnerNotUpdated(failure.reason, failure.status)
                )
            }
        }
    }

    /** Hand the edited buyer back with its outcome and close. */
    private fun finishBuyerEdit(buyer: Contact, outcome: BuyerEditOutcome) {
        _uiState.value = _uiState.value.copy(
            isSaving = false,
            saveSuccess = true,
            savedContact = buyer,
            buyerOutcome = outcome
        )
    }

    /** Write the just-saved partner into the offline cache (best-effort) and log the result. */
    private fun cacheSavedPartner(saved: Contact) {
        // runCatching keeps a cache failure from failing a save that the server already accepted.
        val outcome = runCatching {
            JalvaViaApplication.instance.offlineDataStore.upsertContact(saved.toSyncContact())
        }
        FileLogger.i(TAG, offlineCacheLogLine("saved", outcome))
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    private companion object {
        const val TAG = "ContactFormViewModel"

        /** Shown when the server refuses a partner save. */
        const val SAVE_REFUSED = "Partner nije sačuvan"
    }
}
