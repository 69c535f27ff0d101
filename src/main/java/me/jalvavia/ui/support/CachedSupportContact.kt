package me.jalvavia.ui.support

/**
 * A support contact kept for next time, together with its [day].
 */
data class CachedSupportContact(
    val kind: SupportRecipientKind,
    val name: String?,
    val phone: String?,
    val day: String,
) {
    /**
     * Turns the kept entry back into a contact; no code is kept, so none is passed.
     */
    fun toContact() = SupportContact(kind, name, phone, null)
}
