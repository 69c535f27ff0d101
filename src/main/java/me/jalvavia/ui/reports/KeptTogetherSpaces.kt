package me.jalvavia.ui.reports

import kotlin.text.MatchResult

// Replace all spaces inside the matched text with non-breaking spaces
internal object KeptTogetherSpaces : (MatchResult) -> CharSequence {
    /**
     * Only U+0020 is replaced, so tabs and other whitespace can still break.
     */
    override fun invoke(result: MatchResult): CharSequence = result.value.replace(' ', '\u00A0')
}
