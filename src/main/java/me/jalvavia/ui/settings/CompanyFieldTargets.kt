/*
 * Pairs each editable form field with a bring-into-view requester and a focus requester, so the
 * screen can scroll a field into view and then focus it.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester

internal class CompanyFieldTargets {
    class Target {
        val view = BringIntoViewRequester()
        val focus = FocusRequester()
    }

    val companyName = Target()
    val companyStreet = Target()
    val companyCity = Target()
    val companyZip = Target()
    val buName = Target()
    val buZip = Target()
}
