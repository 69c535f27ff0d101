/*
 * Click handler that always passes its non-null filled number to dial.
 */
package me.jalvavia.ui.contacts

import android.content.Context

internal class DialFilledAction(private val context: Context, private val filled: String) : () -> Unit {
    override fun invoke() {
        dial(context, filled)
    }
}
