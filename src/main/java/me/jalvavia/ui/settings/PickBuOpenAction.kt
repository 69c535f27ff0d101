/*
 * No-argument action that sets the given mutable boolean state to true; calling it again changes
 * nothing.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class PickBuOpenAction(private val pickBuDelegate: MutableState<Boolean>) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        pickBuDelegate.value = true
    }
}
