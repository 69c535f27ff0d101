/*
 * Sealed set of contact screens; Form's id may be null, Detail's cannot.
 */
package me.jalvavia.ui.contacts

sealed class ContactScreen {
    data object List : ContactScreen()
    data class Form(val contactId: Int?) : ContactScreen()
    data class Detail(val contactId: Int) : ContactScreen()
}
