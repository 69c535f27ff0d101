package me.jalvavia.ui.main.compose

/** The first character of a name part, as text. */
internal object InitialsFirstChar : (String) -> CharSequence {
    /**
     * Throws NoSuchElementException on an empty part, so empty parts must be dropped first.
     */
    override fun invoke(it: String): CharSequence = it.first().toString()
}
