/*
 * Builds the contents of the contact dropdown menu: one delete item with an 18 dp icon whose click
 * closes the menu and asks for delete confirmation through the shared states.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons

internal class MenuItems(private val menuOpen: MutableState<Boolean>, private val confirmDelete: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // remember keeps a single ConfirmDeleteAction across recompositions, so onClick stays the
        // same object.
        DropdownMenuItem(text = { Text("Obriši partnera") }, onClick = remember { ConfirmDeleteAction(menuOpen, confirmDelete) }, leadingIcon = { Icon(AppIcons.delete, null, Modifier.size(18.dp)) })
    }
}
