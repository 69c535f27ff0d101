package me.jalvavia.util

import android.util.Log
import org.json.JSONObject

/**
 * Parses fiscalization error responses from the backend.
 * Handles domain-specific errors including deposit requirements and validation failures.
 */
object FiscalErrorParser {
    
    private const val TAG = "FiscalErrorParser"
    
    /**
     * Parsed fiscal error with actionable information
     */
    data class FiscalError(
        val code: String?,
        val message: String,
        val details: String?,
        val isRetryable: Boolean,
        val requiresDeposit: Boolean = false,
        /** Session expired / forbidden — user must log in again. */
        val requiresReauth: Boolean = false
    ) {
        /**
         * A blank details value is ignored. Several branches fill details via optString, which
         * gives "" for a missing key.
         */
        val displayMessage: String
            get() = if (details != null && details.isNotBlank()) {
                "$message\n\nDetalji: $details"
            } else {
                message
            }
    }
    
    /**
     * Error code mappings
     */
    private val ERROR_CODES = mapOf(
        "00" to "Uspješno",
        "01" to "Interna greška sistema",
        "02" to "Nepoznata greška",
        "10" to "Neuspješna autentifikacija",
        "11" to "Token je istekao",
        "12" to "Nevažeći token",
        "13" to "Nedovoljna prava pristupa",
        "20" to "Poslovna jedinica nije pronađena",
        "21" to "Poslovna jedinica nije aktivna",
        "22" to "Nevažeći ID poslovne jedinice",
        "30" to "Terminal nije pronađen",
        "31" to "Terminal nije aktivan",
        "32" to "Nevažeći ID terminala",
        "33" to "Terminal nije povezan sa poslovnom jedinicom",
        "40" to "Nevažeći format računa",
        "41" to "Nedostaje obavezno polje",
        "42" to "Nevažeći iznos",
        "43" to "Nevažeći PDV iznos",
        "44" to "PDV status firme se ne poklapa sa Poreskom upravom",
        "45" to "Nevažeći datum/vrijeme",
        "46" to "Nevažeći tip računa",
        "47" to "Nevažeći način plaćanja",
        "48" to "Nevažeći podaci o kupcu",
        "49" to "Nevažeći broj stavki",
        "50" to "Fiskalizacija nije uspjela",
        "51" to "Nevažeći digitalni potpis",
        "52" to "Nevažeći IKOF",
        "53" to "Nevažeći IIC",
        "54" to "Neuspješna komunikacija sa Poreskom upravom",
        "55" to "Prekoračen vremenski limit za fiskalizaciju",
        "56" to "Račun je već fiskalizovan",
        "57" to "Nevažeći format QR koda",
        "58" to "Potrebno je registrovati početni polog",
        "60" to "Proizvod nije pronađen",
        "61" to "Nevažeći ID proizvoda",
        "62" to "Proizvod nije aktivan",
        "63" to "Nevažeća cijena proizvoda",
        "64" to "Nevažeća PDV stopa proizvoda",
        "70" to "Kupac nije pronađen",
        "71" to "Nevažeći ID kupca",
        "72" to "Nevažeći PIB kupca",
        "73" to "Kupac je obavezan za ovaj tip računa",
        "80" to "Početni polog nije registrovan",
        "81" to "Nevažeći iznos pologa",
        "82" to "Polog je već registrovan za danas",
        "90" to "Previše zahtjeva - pokušajte ponovo",
        "91" to "Prekoračen dnevni limit",
        "100" to "Duplikat zahtjeva detektovan",
        "101" to "Zahtjev je već u obradi",
        "102" to "Nevažeći idempotency ključ"
    )
    
    /**
     * Parse error response from backend
     */
    fun parseErrorResponse(errorBody: String?): FiscalError {
        if (errorBody.isNullOrBlank()) {
            // An empty or blank body carries no reason for the failure, so it is reported as
            // unknown and left retryable.
            return FiscalError(
                code = null,
                message = "Nepoznata greška",
                details = null,
                isRetryable = true
            )
        }
        
        return try {
            val json = JSONObject(errorBody)
            // Empty strings are turned into null so that the `?:` fallbacks below take effect.
            // optString alone would return "" for a missing key.
            val code = json.optString("code", "").takeIf { it.isNotEmpty() }
            val message = json.optString("message", "").takeIf { it.isNotEmpty() }
            val payload = json.optJSONObject("payload")
            
            // Handle specific error types
            when {
                // Deposit required error
                code == "DEPOSIT_REQUIRED" || code == "CASH_DEPOSIT_NOT_REGISTERED" -> {
                    FiscalError(
                        code = code,
                        message = "Potrebno je registrovati početni polog prije kreiranja računa.",
                        details = null,
                        isRetryable = false,
                        requiresDeposit = true
                    )
                }

                // Session / auth failure — user cannot fiscalize until they re-login
                code == "UNAUTHORIZED" || code == "FORBIDDEN" -> {
                    FiscalError(
                        code = code,
                        message = "Sesija je istekla. Molimo prijavite se ponovo.",
                        details = null,
                        isRetryable = false,
                        requiresReauth = true
                    )
                }
                
                // Validation errors with field details
                code == "VALIDATION_ERROR" -> {
                    // For VALIDATION_ERROR the field-specific payload message wins over the
                    // top-level message.
                    val fieldMessage = payload?.optString("message")?.takeIf { it.isNotBlank() }
                    FiscalError(
                        code = code,
                        message = fieldMessage ?: message ?: "Validacija nije uspjela",
                        details = null,
                        isRetryable = false
                    )
                }
                
                // Duplicate invoice
                code == "FISC_DUPLICATE" -> {
                    FiscalError(
                        code = code,
                        message = "Ovaj račun je već kreiran.",
                        details = payload?.optString("invoiceNumber"),
                        isRetryable = false
                    )
                }
                
                // Fiscal timeout
                code == "FISC_TIMEOUT" -> {
                    FiscalError(
                        code = code,
                        message = "Fiskalizacija nije uspjela - prekoračen vremenski limit. Pokušajte ponovo.",
                        details = null,
                        isRetryable = true // Can retry
                    )
                }
                
                // Fiscal validation failed with errors array
                code == "FISC_VALIDATION_FAILED" -> {
                    parseFiscalValidationError(json, payload)
                }
                
                // Fiscal error response
                code == "FISC_ERROR" -> {
                    val errorMessage = payload?.optString("message")?.takeIf { it.isNotBlank() }
                    // fiscalCode is passed as null here, so for FISC_ERROR a deposit requirement
                    // is recognised only from text in the two messages.
                    val isDepositError = isDepositRequiredError(
                        message = message,
                        payloadMessage = errorMessage,
                        fiscalCode = null
                    )

                    // Only the top-level message and the deposit flag are logged, not the payload.
                    Log.d(TAG, "FISC_ERROR detected: message=$message, requiresDeposit=$isDepositError")

                    FiscalError(
                        code = code,
                        message = if (isDepositError) {
                            "Potrebno je registrovati početni polog prije kreiranja računa."
                        } else {
                            message ?: "Fiskalna greška"
                        },
                        details = payload?.optString("details"),
                        isRetryable = !isDepositError,
                        requiresDeposit = isDepositError
                    )
                }
                
                // Default: fiscal error with code lookup
                else -> {
                    // optString without a fallback yields "" when the key is absent, so fiscalCode
                    // is often "" rather than null. Its checks therefore use isNullOrBlank, and
                    // `code ?: fiscalCode` below can produce "".
                    val fiscalCode = payload?.optString("fiscalErrorCode")
                    val errorMessage = payload?.takeUnless { it.isNull("message") }?.optString("message")?.takeIf { it.isNotBlank() }

                    // Prefer backend payload.message over local fallback labels.
                    val resolvedMessage = when {
                        // The payload message takes precedence over the local code table. With no
                        // payload message, {"fiscalErrorCode":"42"} resolves to "Nevažeći iznos",
                        // and "99" resolves to "Greška: 99". The top-level message is used only
                        // when both are missing.
                        errorMessage != null -> errorMessage
                        !fiscalCode.isNullOrBlank() -> getErrorMessage(fiscalCode)
                        else -> message ?: "Nepoznata greška"
                    }

                    // Deposit detection runs on every fallthrough code. A match replaces the
                    // resolved message and sets requiresDeposit, even when the top-level code is
                    // unrelated.
                    val isDepositError = isDepositRequiredError(
                        message = message,
                        payloadMessage = errorMessage,
                        fiscalCode = fiscalCode
                    )

                    FiscalError(
                        code = code ?: fiscalCode,
                        // If deposit error: generic user-facing message
                        // Otherwise: show resolved message
                        message = if (isDepositError) {
                            "Potrebno je registrovati početni polog prije kreiranja računa."
                        } else {
                            resolvedMessage
                        },
                        details = payload?.optString("details"),
                        isRetryable = isRetryableError(code),
                        requiresDeposit = isDepositError
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse error response", e)
            // Non-JSON bodies (for example an HTML error page) are shown raw, cut to 200
            // characters, and treated as retryable.
            FiscalError(
                code = null,
                message = errorBody.take(200), // Show raw message if parsing fails
                details = null,
                isRetryable = true
            )
        }
    }
    
    /**
     * Parse FISC_VALIDATION_FAILED error which contains an errors array
     */
    private fun parseFiscalValidationError(
        json: JSONObject,
        payload: JSONObject?
    ): FiscalError {
        val errors = payload?.optJSONArray("errors")
        val errorList = mutableListOf<String>()

        errors?.let { array ->
            for (i in 0 until array.length()) {
                // getJSONObject throws when an element is not an object. The exception reaches the
                // catch in parseErrorResponse, so the whole response then falls back to the
                // raw-body message instead of a partial list.
                val error = array.getJSONObject(i)
                val field = error.optString("field", "")
                val msg = error.optString("message", "")
                val code = error.optString("code", "")
                errorList.add(validationLine(field, code, msg))
            }
        }

        val consolidatedMessage = if (errorList.isNotEmpty()) {
            "Validacija nije uspjela:\n${errorList.joinToString("\n")}"
        } else {
            // When the errors array is absent or empty, the top-level message is used, with a
            // fixed fallback if that is missing too.
            json.optString("message", "Fiskalna validacija nije uspjela")
        }

        return FiscalError(
            code = "FISC_VALIDATION_FAILED",
            message = consolidatedMessage,
            details = null,
            isRetryable = false
        )
    }

    /**
     * Human-readable labels for customer fields in validation errors.
     */
    private val FIELD_LABELS = mapOf(
        "customerIdNumber" to "Identifikacioni broj kupca",
        "customerIdentificationType" to "Tip identifikacije kupca",
        "customerName" to "Naziv kupca",
        "customerCountry" to "Država kupca",
        "customerAddress" to "Adresa kupca",
        "customerCity" to "Grad kupca"
    )

    /**
     * Builds a single error line.
     * Format: "• <human field-label>: <safe_message>" (with the raw field as fallback when label unknown)
     * or "• <safe_message>" if no field
     */
    internal fun validationLine(field: String, code: String, message: String): String {
        // A known code's local label wins over the backend message. An unknown code is used only
        // when the message is blank. Example: field "customerName", code "41", message "x" gives
        // "• Naziv kupca: Nedostaje obavezno polje". Code "99" with a blank message gives "• Naziv
        // kupca: Greška: 99". If everything is blank, the line is just "• ".
        val safeMessage = if (code.isNotBlank() && ERROR_CODES.containsKey(code)) {
            getErrorMessage(code)
        } else if (message.isNotBlank()) {
            message
        } else if (code.isNotBlank()) {
            getErrorMessage(code)
        } else {
            message
        }
        return if (field.isNotBlank()) {
            "• ${FIELD_LABELS[field] ?: field}: $safeMessage"
        } else {
            "• $safeMessage"
        }
    }
    
    /**
     * Get human-readable error message from code
     */
    fun getErrorMessage(code: String?): String {
        if (code.isNullOrBlank()) return "Nepoznata greška"
        // A code outside the table is shown verbatim. Example: "99" becomes "Greška: 99".
        return ERROR_CODES[code] ?: "Greška: $code"
    }

    /**
     * Extract errorCategory from the backend response payload.
     * Backend sends: { "payload": { "errorCategory": "...", ... } }
     */
    fun extractErrorCategory(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null
        // Any parse failure yields null. Callers cannot tell a malformed body from one without a
        // category.
        return try {
            val json = JSONObject(errorBody)
            val payload = json.optJSONObject("payload")
            payload?.optString("errorCategory")?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /** Backend errorCategory values that indicate transient / temporary failures */
    val RETRYABLE_CATEGORIES = setOf(
        "RETRYABLE_SERVER",
        "RETRYABLE_NETWORK",
        "RETRYABLE_TIMEOUT"
    )

    /**
     * Returns true if the backend errorCategory indicates a transient failure
     * that should be retried.
     */
    fun isTransientCategory(category: String?): Boolean = category in RETRYABLE_CATEGORIES

    /** True if the errorCategory of the raw response body is transient. */
    fun isBackendTransient(errorBody: String?): Boolean =
        isTransientCategory(extractErrorCategory(errorBody))

    /** Extract payload.soapFaultDetail.code as an Int, or null when absent or not numeric. */
    fun extractCisFaultCode(errorBody: String?): Int? {
        if (errorBody.isNullOrBlank()) return null
        return try {
            val json = JSONObject(errorBody)
            val payload = json.optJSONObject("payload") ?: return null
            val detail = payload.optJSONObject("soapFaultDetail") ?: return null
            // The fault code may arrive as a JSON number or a numeric string. A fractional number
            // is truncated by toInt (44.7 becomes 44). " 44 " trims to 44. A non-numeric string
            // gives null.
            when (val code = detail.opt("code")) {
                is Int -> code
                is Number -> code.toInt()
                is String -> code.trim().toIntOrNull()
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Extract the CIS "responseUUID" from payload.soapFaultDetail, or null when absent or blank.
     */
    fun extractCisResponseUuid(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null
        return try {
            val json = JSONObject(errorBody)
            val payload = json.optJSONObject("payload") ?: return null
            val detail = payload.optJSONObject("soapFaultDetail") ?: return null
            detail.optString("responseUUID").takeIf { it.isNotBlank() && !detail.isNull("responseUUID") }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True only when CIS itself refused the invoice: `FATAL_*` category AND
     * `soapFaultDetail.code` present AND `soapFaultDetail.responseUUID` present.
     */
    fun isCisProvenFatalRejection(
        category: String?,
        cisFaultCode: Int?,
        cisResponseUuid: String?
    ): Boolean = category != null
        && category.startsWith("FATAL_")
        && cisFaultCode != null
        && !cisResponseUuid.isNullOrBlank()

    /**
     * All three signals come from one body. A missing payload, a missing soapFaultDetail, or
     * unparsable JSON makes this false. The FATAL_ prefix check is case-sensitive.
     */
    fun isCisProvenFatalRejection(errorBody: String?): Boolean = isCisProvenFatalRejection(
        category = extractErrorCategory(errorBody),
        cisFaultCode = extractCisFaultCode(errorBody),
        cisResponseUuid = extractCisResponseUuid(errorBody)
    )

    /**
     * Backend `code` values for refusals made before any CIS call.
     */
    val PRE_SOAP_BACKEND_REFUSAL_CODES = setOf(
        "CASH_DEPOSIT_NOT_REGISTERED",
        "DEVICE_CLOCK_IN_PAST",
        "DEVICE_CLOCK_IN_FUTURE",
        "INVOICE_ALREADY_CORRECTED",
        "INVOICE_ORIGINAL_NOT_FISCALIZED",
        "STORNO_IN_PROGRESS",
        "DIPLOMAT_SALE_CLIENT_OUTDATED",
        "DIPLOMAT_SALE_NOT_ZERO_RATE"
    )

    /** Top-level invoice error `code` (e.g. `CASH_DEPOSIT_NOT_REGISTERED`), or null. */
    fun extractBackendCode(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null
        return try {
            // optString returns "" for a missing code, which is mapped to null so set membership
            // checks stay false.
            JSONObject(errorBody).optString("code").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True when the backend refused the sale before any CIS call: HTTP 400 with a known
     * pre-SOAP `code`, no CIS fault code and no CIS `responseUUID`.
     */
    fun isPreSoapBackendRefusal(
        httpCode: Int,
        backendCode: String?,
        cisFaultCode: Int?,
        cisResponseUuid: String?
    ): Boolean {
        // All conditions must hold. A CIS fault code or a responseUUID means CIS was reached, so
        // the refusal is no longer pre-SOAP, even for a listed code and HTTP 400.
        return httpCode == 400 &&
            backendCode != null &&
            backendCode in PRE_SOAP_BACKEND_REFUSAL_CODES &&
            cisFaultCode == null &&
            cisResponseUuid.isNullOrBlank()
    }

    /** Raw-body convenience: derives `code`, the CIS fault code, and `responseUUID` from the parsed response. */
    fun isPreSoapBackendRefusal(httpCode: Int, errorBody: String?): Boolean = isPreSoapBackendRefusal(
        httpCode = httpCode,
        backendCode = extractBackendCode(errorBody),
        cisFaultCode = extractCisFaultCode(errorBody),
        cisResponseUuid = extractCisResponseUuid(errorBody)
    )

    /**
     * CIS fault code for a VAT (PDV) status mismatch of the company.
     */
    const val CIS_CODE_VAT_STATUS_MISMATCH = 44

    /**
     * True for a rejection due to the company's PDV status: CIS fault code 44 or the
     * backend's vatStatusMismatch marker.
     */
    fun isVatStatusMismatch(cisFaultCode: Int?, hasVatStatusMismatchMarker: Boolean): Boolean =
        cisFaultCode == CIS_CODE_VAT_STATUS_MISMATCH || hasVatStatusMismatchMarker

    /** Raw-body convenience: extracts both signals from the parsed backend response. */
    fun isVatStatusMismatch(errorBody: String?): Boolean = isVatStatusMismatch(
        cisFaultCode = extractCisFaultCode(errorBody),
        hasVatStatusMismatchMarker = hasVatStatusMismatchMarker(errorBody)
    )

    /**
     * The backend's `taxOfficeInVat` reading from payload.vatStatusMismatch.
     * Null when absent, not a boolean, or when `vatStatusMismatch` itself is absent.
     */
    fun extractTaxOfficeInVat(errorBody: String?): Boolean? {
        if (errorBody.isNullOrBlank()) return null
        return try {
            val json = JSONObject(errorBody)
            val payload = json.optJSONObject("payload") ?: return null
            val vatMismatch = payload.optJSONObject("vatStatusMismatch") ?: return null
            // Only a real JSON boolean counts. The string "true" yields null.
            when (val value = vatMismatch.opt("taxOfficeInVat")) {
                is Boolean -> value
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Backend-computed mismatch action from payload.vatStatusMismatch.action. Null when absent.
     */
    fun extractVatStatusMismatchAction(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null
        return try {
            val json = JSONObject(errorBody)
            val payload = json.optJSONObject("payload") ?: return null
            val vatMismatch = payload.optJSONObject("vatStatusMismatch") ?: return null
            val action = vatMismatch.optString("action")
            // optString turns an explicit JSON null into text rather than returning the fallback,
            // so isNull rejects that case separately. The same applies to payload.message further
            // down.
            if (action.isNullOrBlank() || vatMismatch.isNull("action")) null else action
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True when the backend attached a `payload.vatStatusMismatch` object, regardless of
     * the top-level error code.
     */
    fun hasVatStatusMismatchMarker(errorBody: String?): Boolean {
        if (errorBody.isNullOrBlank()) return false
        return try {
            val json = JSONObject(errorBody)
            val payload = json.optJSONObject("payload") ?: return false
            // Only the presence of the object is checked. An empty vatStatusMismatch object still
            // counts as a marker.
            payload.optJSONObject("vatStatusMismatch") != null
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Extract the human-facing rejection message from payload.message.
     * Returns null when absent/blank.
     */
    fun extractPayloadMessage(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null
        return try {
            val json = JSONObject(errorBody)
            val payload = json.optJSONObject("payload") ?: return null
            val msg = payload.optString("message")
            if (msg.isNullOrBlank() || payload.isNull("message")) null else msg
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Check if the error is likely to be resolved by retrying
     */
    private fun isRetryableError(code: String?): Boolean {
        // This list is independent of the branches in parseErrorResponse. FISC_TIMEOUT is already
        // handled there and never reaches this check.
        return when (code) {
            "INTERNAL_ERROR",
            "FISC_TIMEOUT",
            "RATE_LIMITED",
            "SERVER_ERROR",
            "NETWORK_ERROR" -> true
            else -> false
        }
    }
    
    /**
     * Check if the error indicates a deposit registration requirement.
     * Checks for known variants (Code=58, Bosnian text, English text).
     */
    private fun isDepositRequiredError(
        message: String?,
        payloadMessage: String?,
        fiscalCode: String?
    ): Boolean {
        // Backend code check
        if (fiscalCode == "58") return true
        // Scan both message fields for keywords
        for (text in listOfNotNull(message, payloadMessage)) {
            // Matching is by substring across both messages. Either the top-level message or the
            // payload message is enough to flag a deposit requirement.
            if (text.contains("Code=58") || text.contains("Code: 58")) return true
            if (text.contains("Initial Cash Deposit must be registered", ignoreCase = true)) return true
            // Both words must appear, in any order and any case. For example, "initial deposit not
            // registered" matches.
            if (text.contains("initial deposit", ignoreCase = true) && text.contains("registered", ignoreCase = true)) return true
            if (text.contains("depozit mora biti registrovan", ignoreCase = true)) return true
        }
        return false
    }
}
