package me.jalvavia.ui.contacts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.IdentificationType
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasCreateFab
import me.jalvavia.ui.common.AtlasTintedIconButton
import me.jalvavia.ui.common.ListScreenTopAppBar
import me.jalvavia.ui.common.NetworkErrorDialog
import me.jalvavia.ui.common.dismissKeyboardOnTapOutside
import me.jalvavia.ui.common.rememberFabExpanded
import me.jalvavia.ui.common.rememberKeyboardOpen
import me.jalvavia.util.log.FileLogger

/** Short identification-type labels used in contact list rows. */
fun IdentificationType.shortLabel(): String = when (this) {
    IdentificationType.PIB -> "PIB"
    IdentificationType.JMBG -> "JMBG"
    IdentificationType.PASS -> "Pasoš"
    IdentificationType.ID -> "LK"
    IdentificationType.VAT -> "PDV"
}

/**
 * Contextual facts for a partner row: one short line — the tax-card number when
 * present, otherwise the identification document, then city.
 */
fun Contact.facts(): String {
    // The tax-card number wins over the identification number. Only the tax card is trimmed; the
    // identification number is checked for blankness but shown as is. Without a type, the number
    // appears alone.
    val info = taxCardNumber?.trim()?.takeIf { it.isNotEmpty() }?.let { "Kartica $it" }
        ?: identificationNumber?.takeIf { it.isNotBlank() }
            ?.let { num -> identificationType?.let { "${it.shortLabel()} $num" } ?: num }
    // Absent parts are dropped, so the result is empty when there is neither info nor city.
    // ContactListItem relies on that to hide the second line. Example: "PIB 123456 · Beograd".
    return listOf(info, city?.takeIf { it.isNotBlank() }).filterNotNull().joinToString(" · ")
}

/**
 * The create FAB shown without permission: a lock icon and, when expanded, the label
 * plus a card with the reason. Collapsed, the lock's contentDescription carries both.
 */
@Composable
private fun LockedCreateFab(label: String, reason: String, expanded: Boolean) {
    val colorScheme = MaterialTheme.colorScheme
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // The reason card appears above the button only when expanded; collapsed, the reason lives
        // in the icon's contentDescription.
        if (expanded) {
            Surface(
                modifier = Modifier.widthIn(max = 280.dp),
                shape = RoundedCornerShape(12.dp),
                color = colorScheme.surface,
                shadowElevation = 4.dp,
                border = BorderStroke(1.dp, colorScheme.outlineVariant),
            ) {
                Text(
                    text = reason,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    color = colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
        Row(
            modifier = Modifier
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    colorScheme.onSurface.copy(alpha = 0.08f)
                        .compositeOver(colorScheme.background),
                )
                .padding(horizontal = if (expanded) 20.dp else 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                imageVector = AppIcons.lock,
                contentDescription = if (expanded) null else "$label — $reason",
                modifier = Modifier.size(22.dp),
                tint = colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            )
            if (expanded) {
                Text(
                    text = label,
                    color = colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Rounded letter avatar — the partner's initials on a neutral, slightly primary-tinted fill.
 */
@Composable
fun PartnerAvatar(
    initials: String,
    size: Dp = 40.dp,
    shape: Shape = RoundedCornerShape(12.dp),
    fontSize: Int = 14,
) {
    val colorScheme = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(lerp(colorScheme.surfaceVariant, colorScheme.primary, 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials,
            color = colorScheme.onSurfaceVariant,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Opens the dialer (ACTION_DIAL) prefilled with [phone], keeping only digits and '+'. */
fun dial(context: Context, phone: String) {
    // This swallows the failure when no activity can handle ACTION_DIAL.
    runCatching {
        // Spaces, dashes and brackets are stripped: "+381 (11) 123-45" becomes "+3811112345". An
        // empty phone still opens the dialer with "tel:".
        val uri = Uri.parse("tel:${phone.filter { it.isDigit() || it == '+' }}")
        context.startActivity(Intent(Intent.ACTION_DIAL, uri))
    }
}

/**
 * Partner list: searchable, paginated list of business partners. Row tap opens the
 * partner detail; the FAB opens "Novi partner", or is shown locked with the reason
 * when the user lacks the `contacts:create` scope.
 */
@Composable
fun ContactListScreen(
    viewModel: ContactListViewModel,
    onContactClick: (Int) -> Unit,
    onAddClick: () -> Unit,
    onBack: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    val context = LocalContext.current

    // Paginate when close to end
    val shouldLoadMore by remember {
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // The load starts once the last visible item is within five of the end. With 40 items,
            // index 35 triggers it. An empty list has no visible item, so this stays false.
            lastVisible != null && lastVisible.index >= listState.layoutInfo.totalItemsCount - 5
        }
    }

    // This is keyed on the boolean, so loadMore runs once per false-to-true change, not on every
    // scroll frame. If a load appends nothing, the value stays true and no repeat call is made.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) viewModel.loadMore()
    }

    // Snap back to the top whenever the search query changes (not on the first composition), so
    // the newly-filtered result is shown from its top.
    val shownQuery = rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(state.searchQuery) {
        // Null means no query has been shown yet, so the first composition never scrolls.
        // rememberSaveable keeps the last query across recreation, so a restored screen keeps its
        // scroll position.
        if (shownQuery.value != null && shownQuery.value != state.searchQuery) {
            listState.scrollToItem(0)
        }
        shownQuery.value = state.searchQuery
    }

    // A first-load failure with no contacts is shown as a full-screen error state with its own
    // retry; the FAB is hidden meanwhile.
    val loadFailed = state.contacts.isEmpty() && !state.isLoading && state.error != null

    // The create FAB is always shown; without the contacts:create scope it appears locked,
    // with the reason.
    val canCreate = remember { JalvaViaApplication.instance.sessionManager.hasScope("contacts:create") }
    val denyReason = "Nemate dozvolu za dodavanje partnera."
    LaunchedEffect(canCreate) {
        // This logs once per entry to the screen, because canCreate is remembered and never
        // changes while the screen is shown.
        if (!canCreate) FileLogger.i("ContactListScreen", "Novi partner off: the user lacks contacts:create — shown with the reason")
    }

    Scaffold(
        modifier = Modifier.dismissKeyboardOnTapOutside(),
        topBar = { ListScreenTopAppBar("Partneri", onBack) },
        floatingActionButton = {
            // Hidden while the keyboard is open and while the list failed to load.
            if (!rememberKeyboardOpen() && !loadFailed) {
                // The expanded state follows the list's scroll, so both FAB variants collapse and
                // expand together.
                val fabExpanded = listState.rememberFabExpanded()
                if (canCreate) {
                    AtlasCreateFab(
                        label = "Novi partner",
                        expanded = fabExpanded,
                        onClick = onAddClick,
                    )
                } else {
                    LockedCreateFab(
                        label = "Novi partner",
                        reason = denyReason,
                        expanded = fabExpanded,
                    )
                }
            }
        },
    ) { paddingValues ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            contactListContent(loadFailed, canCreate, onAddClick, state, viewModel, listState, onContactClick, context)
        }
    }

    // A failure with no contacts is answered by the full-screen error and its retry, so the dialog
    // appears only when there is a list to keep showing.
    state.error
        ?.takeIf { state.contacts.isNotEmpty() } // full-screen failures are answered by the retry button
        ?.let { error ->
            NetworkErrorDialog(
                error = error,
                isRetryable = state.isErrorRetryable,
                onDismiss = { viewModel.clearError() },
                onRetry = { viewModel.retryLastAction() },
            )
        }
}

/**
 * Draws a rounded-rect hairline around a grouped row: top corners rounded on the first row,
 * bottom corners on the last; on other rows the outline's ends are pushed past the row's edges.
 */
internal fun Modifier.groupedRowHairline(borderColor: Color, isFirst: Boolean, isLast: Boolean): Modifier = this.drawWithContent {
    drawContent()
    val stroke = 1.dp.toPx()
    val r = 14.dp.toPx()
    val left = stroke / 2
    val right = size.width - stroke / 2
    // Rows that are not first start the outline 2r + stroke above their top edge, so the rounded
    // corners and the top line fall outside the row and only the straight sides cross it. At 2x
    // density, stroke = 2 px and r = 28 px, so top = -58 px.
    val top = if (isFirst) stroke / 2 else -(r * 2 + stroke)
    // Same rule at the bottom: rows that are not last end the outline 2r + stroke below their
    // bottom edge, so adjacent middle rows show only side lines.
    val bottom = if (isLast) size.height - stroke / 2 else (size.height + r * 2 + stroke)
    // The stroke is centred on the path, so the radius is reduced by half a stroke to keep the
    // outer edge at r. At 2x density, 28 - 1 = 27 px.
    drawRoundRect(
        color = borderColor,
        topLeft = Offset(left, top),
        size = Size(right - left, bottom - top),
        cornerRadius = CornerRadius(r - left),
        style = Stroke(width = stroke),
    )
}

/**
 * Partner row: a letter avatar, the partner name with a facts line (identification and city)
 * when there is one, and a call button when [onCall] is given. Tapping the row calls [onClick].
 */
@Composable
fun ContactListItem(
    contact: Contact,
    onClick: () -> Unit,
    onCall: (() -> Unit)?,
) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClick = onClick)
            .padding(start = 14.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Letter avatar with the partner's initials.
        PartnerAvatar(initials = contact.initials)

        // Name and facts line; weight(1f) lets the text yield width to the call button,
        // truncating with an ellipsis.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = contact.name,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val facts = contact.facts()
            // This skips the facts line entirely for an empty string, so the name stays centred in
            // the row.
            if (facts.isNotEmpty()) {
                Text(
                    text = facts,
                    color = colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Call button, only when a call action is given.
        if (onCall != null) {
            AtlasTintedIconButton(icon = AppIcons.phone, contentDescription = "Pozovi ${contact.name}", onClick = onCall)
        }
    }
}
