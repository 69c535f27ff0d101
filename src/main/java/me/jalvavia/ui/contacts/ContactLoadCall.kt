/*
 * Loads one contact by the stored id through the view model's service and returns the raw Retrofit
 * response.
 */
package me.jalvavia.ui.contacts

import kotlinx.coroutines.CoroutineScope
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.Contact
import retrofit2.Response

/**
 * Invokes the load-contact retrofit call.
 */
internal class ContactLoadCall(
    private val model: ContactFormViewModel,
    private val id: Int,
) {
    /**
     * execute() blocks until the response arrives.
     */
    operator fun invoke(scope: CoroutineScope): Response<ApiResponse<Contact>> =
        model.invoiceService.getContact(id).execute()
}
