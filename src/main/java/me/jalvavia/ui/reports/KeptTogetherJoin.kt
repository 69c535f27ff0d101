/*
 * Replaces a regex match with groups one and two joined by a non-breaking space.
 */
package me.jalvavia.ui.reports

import kotlin.text.MatchResult

internal object KeptTogetherJoin : (MatchResult) -> CharSequence {
    override fun invoke(result: MatchResult): CharSequence = "${result.groupValues[1]}\u00A0${result.groupValues[2]}"
}
