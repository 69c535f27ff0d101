/*
 * Immutable state for a settings screen that edits one company and one selected business unit:
 * loading and saving flags, editable field text, per-field validation messages, and snapshots of
 * the last saved values. Derived properties compare the current text against those snapshots to
 * report unsaved changes.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.model.company.BusinessUnitResponse

data class CompanySettingsUiState(
    val isLoading: Boolean = false,
    val isSavingCompany: Boolean = false,
    val isSavingBu: Boolean = false,
    val error: String? = null,
    val saveSuccess: Boolean = false,
    val savedCompany: CompanyFields? = null,
    val savedBu: BuFields? = null,
    val companyId: Int? = null,
    val companyName: String = "",
    val companyTaxNumber: String = "",
    val companyVatNumber: String = "",
    val companyStreet: String = "",
    val companyCity: String = "",
    val companyZipCode: String = "",
    val compactInvoiceHeader: String = "",
    val compactInvoiceNote: String = "",
    val businessUnits: List<BusinessUnitResponse> = emptyList(),
    val selectedBuId: Int? = null,
    val buName: String = "",
    val buFiscalCode: String = "",
    val buStreet: String = "",
    val buCity: String = "",
    val buZipCode: String = "",
    // Validation errors
    val companyNameError: String? = null,
    val companyStreetError: String? = null,
    val companyCityError: String? = null,
    val companyZipError: String? = null,
    val buNameError: String? = null,
    val buZipError: String? = null,
    val validationFailedAt: Long = 0L,
    val hasPermission: Boolean = true
) {
    val isSaving: Boolean get() = isSavingCompany || isSavingBu
    val isDirty: Boolean get() = companyDirty || buDirty
    /**
     * True as soon as any one of the six field messages is non-null.
     */
    val hasFieldErrors: Boolean get() = listOf(
        companyNameError, companyStreetError, companyCityError,
        companyZipError, buNameError, buZipError
    ).any { it != null }

    val companyFields: CompanyFields get() = CompanyFields(
        companyName, companyStreet, companyCity, companyZipCode,
        compactInvoiceHeader, compactInvoiceNote
    )

    val buFields: BuFields get() = BuFields(buName, buStreet, buCity, buZipCode)

    /**
     * Stays false while no saved snapshot exists. Tax and VAT numbers are not passed into
     * CompanyFields, so editing only them never marks the company dirty.
     */
    val companyDirty: Boolean get() = savedCompany != null && companyFields != savedCompany
    /**
     * Also requires a selected unit; buFiscalCode is left out of BuFields, so it never affects
     * this check.
     */
    val buDirty: Boolean get() = savedBu != null && selectedBuId != null && buFields != savedBu
}
