/*
 * Draws the contact screen's top bar actions: a more button that opens a dropdown whose items come
 * from MenuItems. menuOpen and confirmDelete are Compose states the caller owns and shares with
 * those items; OpenMenuAction and CloseMenuAction toggle menuOpen, and the delete item changes
 * both.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.common.AtlasDropdownMenu
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons

internal class TopBarActions(private val contact: Contact?, private val menuOpen: MutableState<Boolean>, private val uiState: State<ContactDetailUiState>, private val confirmDelete: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // With a null contact nothing is drawn, so no delete can be requested.
        if (contact != null) {
            Box {
                // The button is disabled while uiState reports a delete in progress, which blocks
                // a second request.
                IconButton(onClick = remember { OpenMenuAction(menuOpen) }, enabled = !uiState.value.isDeleting) { Icon(AppIcons.more, contentDescription = "Više", Modifier.size(20.dp)) }
                AtlasDropdownMenu(menuOpen.value, remember { CloseMenuAction(menuOpen) }) {
                    MenuItems(menuOpen, confirmDelete)(this)
                }
            }
        }
    }

}
