package me.jalvavia.ui.sales.compose

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import me.jalvavia.data.model.article.Category

/**
 * Whether the sales screen draws the tablet layout: as the "Tablet" setting asks on a window wide
 * enough for it, keeping the layout already drawn while the receipt dialog is open.
 */
@Composable
internal fun rememberSalesLayoutTablet(setting: State<Boolean>, receiptOpen: Boolean): Boolean {
    val configuration = LocalConfiguration.current
    val landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val shown = tabletSalesLayoutShown(setting.value, configuration.screenWidthDp, landscape)
    val drawn = remember(calculation = DrawnStateFactory)
    val tablet = salesLayoutTablet(shown, drawn.value, receiptOpen)
    SideEffect { drawn.value = tablet }
    LaunchedEffect(tablet, shown) { logTabletLayoutMismatch(tablet, shown, configuration.screenWidthDp, setting) }
    return tablet
}

/**
 * In a groups mode a search looks through every group, and the screen opens on the first group, as
 * the look editor's preview does.
 */
@Composable
internal fun GroupsModeSelection(look: SalesLook, categories: List<Category>, selected: Category?, viewModel: InvoiceViewModel) {
    LaunchedEffect(look.groupsMode, look.groupsFlat, categories) {
        viewModel.setSearchSpansAllCategories(look.groupsMode)
        if (look.groupsMode && selected == null) openingGroup(categories, look.groupsFlat)?.let(viewModel::selectCategory)
    }
}
