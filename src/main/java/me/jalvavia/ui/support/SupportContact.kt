package me.jalvavia.ui.support

import me.jalvavia.data.remote.SupportContactResponse

/**
 * The recipient of support questions, with the recipient [kind] and optional name, phone and
 * reply-to address.
 */
data class SupportContact(
    val kind: SupportRecipientKind,
    val name: String?,
    val phone: String?,
    val replyTo: String?,
) {
    /** True when a recipient kind other than [SupportRecipientKind.NONE] is configured. */
    val canReceive: Boolean get() = kind != SupportRecipientKind.NONE

    /**
     * Example: a name of " Desk " becomes "Desk" and a phone of "   " becomes null, so callers
     * never see padded or blank text fields.
     */
    companion object {
        /** Builds a contact from the response, trimming each text field and treating blank ones as null. */
        fun from(response: SupportContactResponse): SupportContact = SupportContact(
            kind = SupportRecipientKind.fromWire(response.recipientKind),
            name = response.name?.trim()?.takeIf { it.isNotEmpty() },
            phone = response.phone?.trim()?.takeIf { it.isNotEmpty() },
            replyTo = response.replyTo?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
}
