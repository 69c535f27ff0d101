/*
 * Maps a name to its uppercased first character; an empty name throws.
 */
package me.jalvavia.ui.support

internal object SupportInitials : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence = name.first().uppercase()
}
