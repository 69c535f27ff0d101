/*
 * Turns a failed backend authentication or authorization response into a message the user can
 * read. The response body is read as text and parsed by Gson into ApiError, and its code is mapped
 * to a fixed message. When no fixed message applies, it falls back to the server's own message and
 * then to a generic retry message. The code constants are shared by that mapping and by two
 * classifiers that let callers tell input mistakes apart from account or terminal setup problems.
 * All methods are stateless, and a new Gson is built for each parse.
 */
package me.jalvavia.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import me.jalvavia.data.model.ApiError
import retrofit2.Response

/**
 * Utility class for handling authentication and authorization errors from the API.
 * Extracts error codes from backend responses and converts them to user-friendly messages.
 */
object AuthErrorHandler {
    // Error codes returned by the backend
    const val LICENSE_EXPIRED = "LICENSE_EXPIRED"
    const val TERMINAL_NOT_FOUND = "TERMINAL_NOT_FOUND"
    const val UNAUTHORIZED = "UNAUTHORIZED"
    const val COMPANY_INACTIVE = "COMPANY_INACTIVE"
    const val TERMINAL_UNAVAILABLE = "TERMINAL_UNAVAILABLE"
    const val AUTH_DIRECT_LOGIN_NOT_ALLOWED = "AUTH_DIRECT_LOGIN_NOT_ALLOWED"
    const val INVALID_FISCAL_CODE = "INVALID_FISCAL_CODE"
    const val TERMINAL_ID_REQUIRED = "TERMINAL_ID_REQUIRED"
    const val TERMINAL_INACTIVE = "TERMINAL_INACTIVE"
    const val TERMINAL_NOT_YET_ACTIVE = "TERMINAL_NOT_YET_ACTIVE"
    const val COMPANY_ID_REQUIRED = "COMPANY_ID_REQUIRED"
    const val INVALID_PIN = "INVALID_PIN"
    const val USER_FISCAL_CODE_NOT_CONFIGURED = "USER_FISCAL_CODE_NOT_CONFIGURED"

    @JvmStatic
    fun getErrorMessage(context: Context, response: Response<*>?): String {
        if (response == null || response.errorBody() == null) {
            return "Došlo je do greške. Pokušajte ponovo."
        }

        // Only IOException from reading is caught here. A Gson parse error is handled inside
        // getErrorMessageFromBody.
        return try {
            // string() consumes the body stream, so this is the only read of the error text;
            // another read of the same response would not get it again.
            val errorBody = response.errorBody()?.string()
            getErrorMessageFromBody(context, errorBody)
        } catch (e: IOException) {
            "Došlo je do greške. Pokušajte ponovo."
        }
    }

    @JvmStatic
    fun getErrorMessageFromBody(context: Context, errorJson: String?): String {
        if (errorJson == null) {
            return "Došlo je do greške. Pokušajte ponovo."
        }

        val gson = Gson()
        // Gson returns null for an empty string or a JSON null, and both then reach the generic
        // message. Malformed JSON throws JsonParseException (JsonSyntaxException is a subtype) and
        // is turned into null the same way.
        val apiError = try {
            gson.fromJson(errorJson, ApiError::class.java)
        } catch (e: JsonParseException) {
            null
        }

        // Get user-friendly message based on error code
        return apiError?.code?.let { code ->
            getMessageForErrorCode(context, code, apiError.message)
        } ?: apiError?.message ?: "Došlo je do greške. Pokušajte ponovo."
    }

    /**
     * A known code wins over the server text. {"code":"INVALID_PIN","message":"x"} gives the fixed
     * PIN message and x is dropped. {"code":"OTHER","message":"Bad"} reaches else and gives Bad. A
     * new code constant needs its own branch here to get its own text.
     */
    private fun getMessageForErrorCode(context: Context, errorCode: String, defaultMessage: String?): String {
        return when (errorCode) {
            TERMINAL_NOT_FOUND ->
                "Terminal nije pronađen. Molimo odaberite drugi terminal."
            UNAUTHORIZED ->
                "Email ili lozinka nisu ispravni."
            LICENSE_EXPIRED ->
                "Licenca terminala je istekla. Kontaktirajte administratora."
            COMPANY_INACTIVE ->
                "Vaša kompanija je trenutno deaktivirana. Kontaktirajte administratora."
            TERMINAL_UNAVAILABLE ->
                "Terminal je trenutno nedostupan. Molimo odaberite drugi terminal."
            AUTH_DIRECT_LOGIN_NOT_ALLOWED ->
                "Direktna prijava nije dozvoljena za vašeg korisnika. Potrebna je PIN autentifikacija."
            INVALID_FISCAL_CODE ->
                "Neispravan fiskalni kod. Proverite i pokušajte ponovo."
            TERMINAL_ID_REQUIRED ->
                "Morate odabrati terminal pre nastavka."
            TERMINAL_INACTIVE ->
                "Terminal je neaktivan ili obrisan. Kontaktirajte administratora."
            TERMINAL_NOT_YET_ACTIVE ->
                "Licenca terminala još nije aktivna. Kontaktirajte administratora."
            COMPANY_ID_REQUIRED ->
                "Morate odabrati kompaniju pre nastavka."
            INVALID_PIN ->
                "Neispravan PIN kod. Pokušajte ponovo."
            USER_FISCAL_CODE_NOT_CONFIGURED ->
                "Fiskalni kod nije konfigurisan. Molimo kontaktirajte administratora."
            else ->
                defaultMessage ?: "Došlo je do greške. Pokušajte ponovo."
        }
    }

    /**
     * Null and unknown codes return false. The five codes here and the eight in
     * isConfigurationError cover each of the 13 constants exactly once, so a new constant belongs
     * in one of the two sets.
     */
    @JvmStatic
    fun isUserInputError(errorCode: String?): Boolean {
        return when (errorCode) {
            UNAUTHORIZED, INVALID_FISCAL_CODE,
            TERMINAL_ID_REQUIRED, COMPANY_ID_REQUIRED,
            INVALID_PIN -> true
            else -> false
        }
    }

    @JvmStatic
    fun isConfigurationError(errorCode: String?): Boolean {
        return when (errorCode) {
            LICENSE_EXPIRED, TERMINAL_NOT_FOUND, COMPANY_INACTIVE,
            TERMINAL_UNAVAILABLE, AUTH_DIRECT_LOGIN_NOT_ALLOWED,
            TERMINAL_INACTIVE, TERMINAL_NOT_YET_ACTIVE, USER_FISCAL_CODE_NOT_CONFIGURED -> true
            else -> false
        }
    }
}
