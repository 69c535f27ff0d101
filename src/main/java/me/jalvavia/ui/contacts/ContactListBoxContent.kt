/*
 * Renders the contacts list body: a search bar, a count headline, then exactly one of a loading
 * skeleton, an error panel, an empty state or the pull-to-refresh list. contactListContent wraps
 * the collected state in rememberUpdatedState, builds a ContactListBoxContent with it and invokes
 * it with the enclosing BoxWithConstraintsScope, whose maxWidth sizes the gutters. Search edits,
 * retries and refreshes go to ContactListViewModel, and row taps go to onContactClick.
 */
package me.jalvavia.ui.contacts

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.AtlasLinearProgress
import me.jalvavia.ui.common.AtlasPullToRefresh
import me.jalvavia.ui.common.GroupedRowsSkeleton
import me.jalvavia.ui.common.ListEmptyState
import me.jalvavia.ui.common.ListErrorState
import me.jalvavia.ui.common.ListSearchBar
import me.jalvavia.ui.common.atlasListCardHairline
import me.jalvavia.ui.common.atlasListGutter
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.common.noResultsTitle
import me.jalvavia.util.countMe

/**
 * Holds the screen inputs for invoke, which reads uiState.value at each use rather than a stored
 * snapshot.
 */
internal class ContactListBoxContent(
  private val loadFailed: Boolean,
  private val canCreate: Boolean,
  private val onAddClick: () -> Unit,
  private val uiState: State<ContactListUiState>,
  private val viewModel: ContactListViewModel,
  private val listState: LazyListState,
  private val onContactClick: (Int) -> Unit,
  private val context: Context,
) {

  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
    val tabletLayout = isTabletScreen()
    // The search bar uses 16 dp less than this gutter, so a 24 dp gutter gives it 8 dp of side
    // padding.
    val gutter = atlasListGutter(scope.maxWidth, tabletLayout)
    val cardBorder = atlasListCardHairline(tabletLayout, AtlasFormColors.isDark())
    Column(modifier = Modifier.Companion.fillMaxSize()) {
      ListSearchBar(
        query = uiState.value.searchQuery,
        onQueryChange = { viewModel.onSearchQueryChange(it) },
        placeholder = "Naziv, PIB ili grad",
        modifier = Modifier.Companion.padding(horizontal = gutter - 16.dp, vertical = 0.dp),
      )
      // No count is shown after a failed load, and while loading with no rows a loading label
      // replaces the total.
      if (!loadFailed) {
        val headline = if (uiState.value.isLoading && uiState.value.contacts.isEmpty()) "Učitavanje…"
        else countMe(uiState.value.total, "partner", "partnera", "partnera")
        Text(
          text = headline,
          fontSize = 13.sp,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.Companion.padding(
            start = gutter,
            top = 0.dp,
            end = 0.dp,
            bottom = 8.dp,
          ),
        )
      }
      // The order of checks matters: an empty list that is still loading shows the skeleton even
      // when loadFailed is true, so the error panel appears only once loading stops or rows exist.
      if (uiState.value.contacts.isEmpty() && uiState.value.isLoading) {
        GroupedRowsSkeleton(
          8,
          Modifier.Companion.padding(horizontal = gutter, vertical = 0.dp),
          true,
        )
      } else if (loadFailed) {
        ListErrorState(
          title = "Partneri nisu učitani",
          detail = uiState.value.error,
          onRetry = { viewModel.retryLastAction() },
        )
      } else if (uiState.value.contacts.isEmpty()) {
        // hasQuery uses isNotEmpty but the title uses isNotBlank, so a query of only spaces shows
        // the no-results icon with the plain empty title and no create action.
        val hasQuery = uiState.value.searchQuery.isNotEmpty()
        ListEmptyState(
          icon = if (hasQuery) AppIcons.noResults else AppIcons.personAdd,
          title = if (uiState.value.searchQuery.isNotBlank()) noResultsTitle(uiState.value.searchQuery) else "Nema partnera",
          subtitle = if (!hasQuery && canCreate) "Dodajte prvog partnera" else null,
          actionLabel = if (!hasQuery && canCreate) "Novi partner" else null,
          onAction = if (!hasQuery && canCreate) onAddClick else null,
        )
      } else {
        Column {
          // isReloading adds a thin bar above rows that stay visible, while isRefreshing
          // separately drives the pull indicator.
          if (uiState.value.isReloading) {
            AtlasLinearProgress(
              modifier = Modifier.Companion.fillMaxWidth()
                .padding(horizontal = gutter, vertical = 0.dp)
                .height(2.dp),
            )
          }
          AtlasPullToRefresh(
            refreshing = uiState.value.isRefreshing,
            onRefresh = PullRefreshAction(viewModel),
            modifier = Modifier.Companion.fillMaxSize(),
          ) {
            contactListContent(
              gutter,
              listState,
              uiState,
              cardBorder,
              onContactClick,
              context
            )
          }
        }
      }
    }
  }
}

/** The list screen's body for the collected [state]. */
@Composable
internal fun BoxWithConstraintsScope.contactListContent(
  loadFailed: Boolean,
  canCreate: Boolean,
  onAddClick: () -> Unit,
  state: ContactListUiState,
  viewModel: ContactListViewModel,
  listState: LazyListState,
  onContactClick: (Int) -> Unit,
  context: Context,
) {
  // rememberUpdatedState keeps one State across recompositions and sets it to the newest state
  // each time, so reads through uiState.value see current data.
  val uiState = rememberUpdatedState(state)
  ContactListBoxContent(loadFailed, canCreate, onAddClick, uiState, viewModel, listState, onContactClick, context)(this)
}
