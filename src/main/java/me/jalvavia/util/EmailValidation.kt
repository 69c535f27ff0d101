/*
 * Trims the input, then requires non-space text, a single @ and a dotted domain.
 */
package me.jalvavia.util

const val EMAIL_INVALID_ME = "Unesite ispravnu e-mail adresu."

private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+\$")

fun isValidEmail(value: String): Boolean = EMAIL_REGEX.matches(value.trim())
