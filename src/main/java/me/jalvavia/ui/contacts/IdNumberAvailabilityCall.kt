/*
 * Asks the service whether an id number is free, sending the form's current identification type
 * and contact id, and runs the call synchronously.
 */
package me.jalvavia.ui.contacts

import kotlinx.coroutines.CoroutineScope
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.IdAvailabilityData
import retrofit2.Response

/**
 * Invokes the id availability retrofit call for the current identification type.
 */
internal class IdNumberAvailabilityCall(
    private val model: ContactFormViewModel,
    private val idNumber: String,
) {
    operator fun invoke(scope: CoroutineScope): Response<ApiResponse<IdAvailabilityData>> {
        // This is null when no type is selected; otherwise its name is sent.
        val idType = model._uiState.value.identificationType?.name
        return model.invoiceService
            .checkIdNumberAvailability(idNumber, idType, model.contactId)
            .execute()
    }
}
