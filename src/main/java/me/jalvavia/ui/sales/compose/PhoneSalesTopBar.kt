package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import me.jalvavia.ui.common.AppIcons

/** Top bar of the phone sales screen: back, the title (the table in table mode), the cart count and the logout when shown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PhoneSalesTopBar(
    look: SalesLook,
    state: PhoneSalesState,
    actions: PhoneSalesActions,
    windowInsets: WindowInsets = TopAppBarDefaults.windowInsets,
) {
    TopAppBar(
        title = { Text(state.tableMode?.tableLabel ?: "Prodaja") },
        navigationIcon = {
            IconButton(onClick = actions.onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad") }
        },
        actions = {
            if (state.cart.isNotEmpty()) CartCountLabel(state.cart)
            if (state.canLogout) IconButton(onClick = actions.onLogout) { Icon(AppIcons.logout, contentDescription = "Odjavi se") }
        },
        windowInsets = windowInsets,
    )
}
