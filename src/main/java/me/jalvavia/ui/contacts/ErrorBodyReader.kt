package me.jalvavia.ui.contacts

import kotlinx.coroutines.CoroutineScope
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.Contact
import retrofit2.Response

/**
 * Reads the error-body string from a Retrofit
 * Response, or null when there is no error body.
 */
internal class ErrorBodyReader(private val response: Response<ApiResponse<Contact>>) {
    /**
     * string() consumes the error body, so it can be read only once per response.
     */
    operator fun invoke(scope: CoroutineScope): String? =
        response.errorBody()?.string()
}
