package me.jalvavia.ui.contacts

import me.jalvavia.ui.contacts.ContactFormViewModel.IdCheckRequest

/**
 * Checks whether the requested id number is available by delegating to the viewModel's
 * `checkIdNumberAvailability`.
 */
internal class IdNumberChecker(private val model: ContactFormViewModel) {
    suspend operator fun invoke(request: IdCheckRequest) {
        // Passes only the raw id value; any other fields of the request are ignored here.
        model.checkIdNumberAvailability(request.value)
    }
}
