/*
 * Adds an avatar button to a top bar row, which sets the caller's shared showAccount state to
 * true, followed by a small trailing gap.
 */
package me.jalvavia.ui.main.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.User

// Show the logged-in user's initials in the top bar. Tapping shows the account view.
@Composable
internal fun RowScope.MainScreenTopBarActions(
    showAccount: MutableState<Boolean>,
    user: User?,
) {
    IconButton(
        onClick = remember { { showAccount.value = true } },
        modifier = Modifier.semantics { contentDescription = "Nalog" },
    ) {
        InitialsAvatar(user?.fullName, 34.dp)
    }
    Spacer(Modifier.width(4.dp))
}
