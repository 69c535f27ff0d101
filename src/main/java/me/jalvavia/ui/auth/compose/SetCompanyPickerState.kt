package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.auth.Company

/** Transitions to CompanyPicker with the given list */
internal suspend fun AuthViewModel.setCompanyPickerState(companies: List<Company>) {
    // Always replaces the whole list and clears isLoading, ending a refresh as well.
    _authState.value = AuthState.CompanyPicker(companies = companies, isLoading = false)
}
