package me.jalvavia.ui.contacts

import me.jalvavia.ui.contacts.ContactFormViewModel.IdCheckRequest

/**
 * Performs the business-registry (CRPS) lookup, or resets the CRPS state to idle
 * when there is no request.
 */
internal class BusinessRegistryLookup(private val model: ContactFormViewModel) {
    suspend operator fun invoke(request: IdCheckRequest?) {
        // A null request means nothing to look up, so the CRPS state goes back to idle.
        if (request == null) model.setCrpsIdle() else model.lookupBusinessRegistry(request.value)
    }
}
