package me.jalvavia.data.model.report

import java.io.Serializable

data class Cashier(
    val id: Int,
    val email: String?,
    val firstName: String?,
    val lastName: String?
) : Serializable {

    /** A name shown for this cashier. Falls back to the e-mail, then to the id, if the name isn't set. */
    val displayName: String
        get() {
            // Nulls are dropped: ("Ann", null) gives "Ann"; both null give "".
            val name = listOfNotNull(firstName, lastName).joinToString(" ")
            // Only an empty string falls back; the id shows when e-mail is null too.
            return name.ifEmpty { email ?: "User #$id" }
        }
}
