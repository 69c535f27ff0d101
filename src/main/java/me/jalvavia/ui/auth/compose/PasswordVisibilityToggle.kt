/*
 * Draws an icon button that flips the shared passwordVisible state on each click. The icon and its
 * content description switch with that state.
 */
package me.jalvavia.ui.auth.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import me.jalvavia.ui.common.AppIcons

internal class PasswordVisibilityToggle(
    private val passwordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading passwordVisible.value here ties recomposition to the state, so the icon updates
        // after each toggle.
        IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
            // A visible password shows the hide icon, and a hidden one shows the show icon. The
            // icon is 20 dp and tinted with onSurfaceVariant.
            Icon(
                imageVector = if (passwordVisible.value) AppIcons.hide else AppIcons.show,
                contentDescription = if (passwordVisible.value) "Sakrij lozinku" else "Prikaži lozinku",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
