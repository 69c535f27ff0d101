package me.jalvavia.ui.contacts

/**
 * Typed identity for each input on the contact form.
 */
enum class ContactField {
    /**
     * Entry order differs from ContactEdits, so ordinals do not map to its fields.
     */
    NAME,
    ID_NUMBER,
    SECONDARY_VAT_NUMBER,
    STREET,
    CITY,
    POSTAL_CODE,
    PHONE,
    EMAIL,
    SECONDARY_EMAIL,
    BANK_ACCOUNT,
    NOTES,
    TAX_CARD_NUMBER,
}
