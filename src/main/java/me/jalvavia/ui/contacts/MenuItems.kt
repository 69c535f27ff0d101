package me.jalvavia.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MenuItems(private val menuOpen: MutableState<Boolean>, private val confirmDelete: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // remember has no keys, so the ConfirmDeleteAction keeps the first menuOpen and
        // confirmDelete it saw. States passed in later compositions are ignored.
        DropdownMenuItem(text = `ComposableSingletons$ContactDetailScreenKt`.INSTANCE.`getLambda_4$app_prodRelease`(), onClick = remember { ConfirmDeleteAction(menuOpen, confirmDelete) }, leadingIcon = `ComposableSingletons$ContactDetailScreenKt`.INSTANCE.`getLambda_5$app_prodRelease`())
    }
}
