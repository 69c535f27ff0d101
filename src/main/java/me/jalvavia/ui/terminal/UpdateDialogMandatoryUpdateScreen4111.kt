/*
 * Defines a semantics callback that marks its receiver node as a heading.
 */
package me.jalvavia.ui.terminal

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

val UpdateDialogMandatoryUpdateScreen4111: (SemanticsPropertyReceiver) -> kotlin.Unit = { receiver ->
    receiver.heading()
}
