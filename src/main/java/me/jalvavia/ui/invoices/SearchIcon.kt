/*
 * Draws the search toolbar icon, whose image and description switch with whether search is open
 * and whose tint shows whether a query is set.
 */
package me.jalvavia.ui.invoices

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import me.jalvavia.ui.common.AppIcons

class SearchIcon(
    private val searchOpen: MutableState<Boolean>,
    private val searchQuery: State<String>
) {
    @Composable
    fun Content() {
        val icon = if (searchOpen.value) AppIcons.noResults else AppIcons.search
        val label = if (searchOpen.value) "Zatvori pretragu" else "Pretraga"
        // Any non-empty query tints the icon with the primary colour, even while search is closed.
        val tint = if (searchQuery.value.isNotEmpty()) MaterialTheme.colorScheme.primary else LocalContentColor.current
        Icon(imageVector = icon, contentDescription = label, tint = tint)
    }
}
