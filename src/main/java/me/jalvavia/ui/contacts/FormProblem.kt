/*
 * Enum with one value per contact form field, from name to secondary email.
 */
package me.jalvavia.ui.contacts

enum class FormProblem {
    NAME,
    TYPE,
    ID_NUMBER,
    EMAIL,
    SECONDARY_EMAIL,
}
