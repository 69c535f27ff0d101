/*
 * Builds the label/value rows for a contact and renders them as a list of FactRow entries
 * separated by dividers. Empty optional fields are dropped. Phone, e-mail, address and bank
 * account rows always appear, and get a null value when empty. Every row uses one label width
 * computed from the kept labels. Phone, e-mail and address rows that have a value get a tap
 * action, which receives the raw stored value.
 */
package me.jalvavia.ui.contacts

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import me.jalvavia.data.model.COUNTRIES
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.util.formatPhoneForDisplay

/** Contact facts; phone, e-mail and address rows get a tap action. */
@Composable
internal fun ColumnScope.ContactFactsSection(contact: Contact, context: Context) {
    // Null parts are dropped and blank ones filtered out, so street "Main 1", a blank city and
    // postal code "10000" give "Main 1, 10000". With no parts the result is an empty string.
    val address = listOfNotNull(contact.street, contact.city, contact.postalCode)
        .filter { it.isNotBlank() }
        .joinToString(", ")
    val countryCode = contact.country
    // A code not found in COUNTRIES is shown as the code itself. A null country stays null, so its
    // row is filtered out.
    val countryName = countryCode?.let { code ->
        COUNTRIES.firstOrNull { it.first == code }?.second ?: code
    }
    val rows = listOf(
        "Telefon" to contact.phone,
        "Email" to contact.email,
        "Dodatni email" to contact.secondaryEmail,
        "Adresa" to address,
        "Država" to countryName,
        "Dodatni PDV broj" to contact.secondaryVatNumber,
        "Žiro račun" to contact.bankAccount,
        "Diplomatska kartica" to contact.taxCardNumber,
        "Napomena" to contact.notes,
    ).filter { (label, value) ->
        !value.isNullOrBlank() || label in setOf("Telefon", "Email", "Adresa", "Žiro račun")
    }
    val labels = rows.map { it.first }
    val labelWidth = rememberFactLabelWidth(labels)
    rows.forEachIndexed { index, (label, rawValue) ->
        if (index > 0) HorizontalDivider(color = AtlasFormColors.divider)
        // Blank values become null, so the four rows that are always kept reach FactRow as null
        // rather than as whitespace.
        val value = rawValue?.takeIf { it.isNotBlank() }
        // With a value present, the label picks the action. The phone is formatted only for
        // display, while dial gets the stored text. The secondary e-mail uses the same e-mail
        // action.
        if (value == null) {
            FactRow(label = label, value = null, labelWidth = labelWidth)
        } else when (label) {
            "Telefon" -> FactRow(
                label = label, value = formatPhoneForDisplay(value), actionIcon = AppIcons.phone,
                actionLabel = "Pozovi", labelWidth = labelWidth, action = { dial(context, value) },
            )
            "Email", "Dodatni email" -> FactRow(
                label = label, value = value, actionIcon = AppIcons.email, actionLabel = "Pošalji email",
                labelWidth = labelWidth, action = { sendEmail(context, value) },
            )
            "Adresa" -> FactRow(
                label = label, value = value, actionIcon = AppIcons.location, actionLabel = "Otvori na mapi",
                labelWidth = labelWidth, action = { openMap(context, value) },
            )
            else -> FactRow(label = label, value = value, labelWidth = labelWidth)
        }
    }
}
