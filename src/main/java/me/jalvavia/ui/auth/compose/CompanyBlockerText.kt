package me.jalvavia.ui.auth.compose

import com.google.gson.Gson
import com.google.gson.JsonParser

const val COMPANY_BLOCKER_GENERIC_TITLE =
    "Vaša kompanija je trenutno deaktivirana"

const val COMPANY_BLOCKER_GENERIC_MESSAGE =
    "Molimo vas da kontaktirate administratora kako bi ponovno aktivirali kompaniju."

/**
 * Parse the optional `payload.debtShutoff` block off a blocking response,
 * or `null` when absent/malformed/non-object.
 */
fun parseDebtShutoffBlocker(body: String?): DebtShutoffBlocker? {
    // Null or blank bodies return null before parsing.
    if (body.isNullOrBlank()) return null
    return try {
        val tree = JsonParser.parseString(body)
        if (!tree.isJsonObject) return null
        val payload = tree.asJsonObject.get("payload")
        // A missing or non-object payload returns null straight from the function.
        val payloadObj = payload?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        val shutoff = payloadObj.get("debtShutoff")
        if (shutoff == null || !shutoff.isJsonObject) null
        else Gson().fromJson(shutoff, DebtShutoffBlocker::class.java)
    } catch (_: Exception) {
        null
    }
}

/**
 * Build the blocking screen's copy. Returns null when [settled] is false
 * (screen hidden). With a parsed [debt] block that has a title or message it
 * shows the server title/message + contact details (when present); otherwise
 * it shows the generic message with no contact details.
 */
fun companyBlockerCopy(
    settled: Boolean,
    debt: DebtShutoffBlocker?,
): CompanyBlockerCopy? {
    if (!settled) return null
    val title = debt?.title?.trim().orEmpty()
    val message = debt?.message?.trim().orEmpty()
    // A block whose title and message are both blank counts as absent, so its contact details are
    // dropped too.
    if (debt == null || (title.isEmpty() && message.isEmpty())) {
        return CompanyBlockerCopy(
            title = COMPANY_BLOCKER_GENERIC_TITLE,
            message = COMPANY_BLOCKER_GENERIC_MESSAGE,
            contactName = null,
            contactPhone = null,
            amountLine = null,
            debtAmount = null,
            fromServer = false,
        )
    }
    return CompanyBlockerCopy(
        title = title.ifEmpty { COMPANY_BLOCKER_GENERIC_TITLE },
        message = message,
        contactName = debt.contact?.name?.trim()?.takeIf { it.isNotEmpty() },
        contactPhone = debt.contact?.phone?.trim()?.takeIf { it.isNotEmpty() },
        amountLine = debt.amountLine?.trim()?.takeIf { it.isNotEmpty() },
        debtAmount = debt.debtAmount?.trim()?.takeIf { it.isNotEmpty() },
        fromServer = true,
    )
}

/**
 * Normalize a display phone to dialable digits (keeping a leading `+`),
 * or null when there are no digits.
 */
fun dialNumber(phone: String?): String? {
    val raw = phone?.trim().orEmpty()
    // Spaces, dashes and parentheses are dropped, e.g. "+1 (555) 010-2030" gives "+15550102030".
    val digits = buildString { for (c in raw) if (c.isDigit()) append(c) }
    if (digits.isEmpty()) return null
    // The plus is kept only as the first character after trimming. A plus anywhere else is
    // discarded.
    return if (raw.startsWith("+")) "+$digits" else digits
}
