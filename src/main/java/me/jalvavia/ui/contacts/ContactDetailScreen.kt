/*
 * Renders one partner's detail page from the view model's state flow: a top bar with an overflow
 * delete item, then a loading skeleton, an error with retry, or a scrolling body. The body has an
 * identity card, a row of quick actions, a contact-facts section and, when permitted, an invoices
 * section. The edit, sales and invoice permissions are read once from the session manager and
 * remembered. Delete is confirmed in a dialog drawn over the Scaffold. The helpers below launch
 * dial, mail and map intents, and build the section card and the label/value rows.
 */
package me.jalvavia.ui.contacts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.auth.isSalesAllowed
import me.jalvavia.ui.auth.compose.theme.themedTopAppBarColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasConfirmDialog
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.DetailPageSkeleton
import me.jalvavia.ui.common.ListErrorState
import me.jalvavia.ui.common.SkeletonPulse
import me.jalvavia.ui.common.TopBarHairline
import me.jalvavia.ui.common.atlasListWidth
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.util.log.FileLogger

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactDetailScreen(
    viewModel: ContactDetailViewModel,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDeleted: () -> Unit
) {
    // collectAsState recomposes the screen whenever the view model emits, so every branch below
    // reads one consistent snapshot of contact, loading, error and delete fields.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // These menu and dialog flags use remember rather than rememberSaveable, so they reset to
    // false after a configuration change.
    var confirmDelete by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // A null contact selects the skeleton or error branch below, and also hides the overflow menu
    // and the delete dialog.
    val contact = uiState.contact
    // Računi section: hidden for a non-admin access, or when the admin pages turn Računi off.
    val canSeeInvoices = remember {
        // Null settings means full access. Otherwise neither the admin flag nor the racuni flag
        // may be explicitly false, so null fields also allow access. Example: admin = null and
        // racuni = true shows the section; admin = false hides it.
        val settings = JalvaViaApplication.instance.sessionManager.getNavigationSettings()
        settings == null ||
            (settings.access?.admin != false && settings.adminPages?.racuni != false)
    }
    // remember has no keys, so this is evaluated once while the screen stays in composition; a
    // settings change made meanwhile is not seen until the screen is recomposed from scratch.
    val canSell = remember {
        JalvaViaApplication.instance.sessionManager.getNavigationSettings().isSalesAllowed()
    }
    val canEdit = remember {
        // Evaluated once like the flags above; it drives both the disabled Uredi action and the
        // explanatory text under the action row.
        JalvaViaApplication.instance.sessionManager.hasScope("contacts:update")
    }
    // Uredi stays visible but disabled without contacts:update; log why.
    LaunchedEffect(canEdit) {
        // The key is a remembered constant, so this log is written once per entry into
        // composition, not on every recomposition.
        if (!canEdit) {
            FileLogger.i(
                "ContactDetailScreen",
                "Uredi off: the user lacks contacts:update — shown with the reason"
            )
        }
    }
    // Skip the first resume; refresh on every later one.
    var opened by remember { mutableStateOf(false) }
    LifecycleResumeEffect(Unit) {
        // The first resume arrives right after the screen is composed and only sets opened. Every
        // later resume calls refreshOnReturn, for example on returning from edit, the dialer, mail
        // or maps. The empty onPauseOrDispose is required by the effect API and has nothing to
        // undo.
        if (opened) viewModel.refreshOnReturn() else opened = true
        onPauseOrDispose { }
    }
    // Dates are shown in the app's configured zone.
    val zone = remember { JalvaViaApplication.instance.settingsManager.appZoneId }

    // Every content branch applies the Scaffold's padding, so nothing is drawn under the top bar.
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text("") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(AppIcons.chevronLeft, contentDescription = "Nazad", Modifier.size(20.dp))
                        }
                    },
                    actions = {
                        if (contact != null) {
                            // The Box anchors the DropdownMenu to the overflow button, so the menu
                            // opens next to it.
                            Box {
                                IconButton(onClick = { menuOpen = true }) {
                                    Icon(
                                        AppIcons.more,
                                        contentDescription = "Više",
                                        Modifier.size(20.dp)
                                    )
                                }
                                DropdownMenu(
                                    expanded = menuOpen,
                                    onDismissRequest = { menuOpen = false }
                                ) {
                                    // Disabled while a delete is running, so a second delete
                                    // cannot be started. A tap closes the menu first and then
                                    // raises the confirmation dialog drawn after the Scaffold.
                                    DropdownMenuItem(
                                        text = { Text("Obriši partnera") },
                                        leadingIcon = {
                                            Icon(AppIcons.delete, null, Modifier.size(18.dp))
                                        },
                                        enabled = !uiState.isDeleting,
                                        onClick = {
                                            menuOpen = false
                                            confirmDelete = true
                                        }
                                    )
                                }
                            }
                        }
                    },
                    colors = themedTopAppBarColors()
                )
                TopBarHairline()
            }
        }
    ) { padding ->
        val wide = isTabletScreen()
        // Order matters. With no contact, loading shows the skeleton and anything else shows the
        // error. Once a contact exists it stays on screen during reloads, and errors appear inline
        // above it instead.
        when {
            contact == null && uiState.isLoading -> {
                // Content-shaped skeleton while the first load runs.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(16.dp)
                        .atlasListWidth(wide)
                ) {
                    DetailPageSkeleton()
                }
            }
            contact == null -> {
                // uiState.error may be null here; retry calls load again on the same view model.
                ListErrorState(
                    title = "Partner nije učitan",
                    message = uiState.error,
                    onRetry = { viewModel.load() },
                    modifier = Modifier.padding(padding)
                )
            }
            else -> {
                // The Scaffold padding comes before verticalScroll and the inner padding after it,
                // so the insets stay fixed while the 16/12 dp inner padding scrolls with the
                // content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .atlasListWidth(wide),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // With a contact already shown, an error such as a failed refresh is a red
                    // line at the top rather than a replacement for the page.
                    uiState.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }

                    // Identity block: avatar, name and the summary line.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        PartnerAvatar(contact.initials, 52.dp, RoundedCornerShape(14.dp), 18)
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(
                                contact.name,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 22.sp
                            )
                            // Only a non-empty facts() string is drawn, so no empty line is left
                            // under the name.
                            val sub = contact.facts()
                            if (sub.isNotEmpty()) {
                                Text(
                                    sub,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }

                    // Quick actions — equal 60 dp cells, icon over label.
                    val phone = contact.phone?.takeIf { it.isNotBlank() }
                    // Blank phone or email strings become null, so the matching action is disabled
                    // instead of launching an empty tel: or mailto: URI.
                    val email = contact.email?.takeIf { it.isNotBlank() }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // enabled = false blocks the click, so this lambda only runs with a
                        // non-null phone. runCatching turns the ActivityNotFoundException thrown
                        // when no app handles ACTION_DIAL into a logged warning.
                        QuickAction(
                            icon = AppIcons.phone,
                            label = "Pozovi",
                            enabled = phone != null,
                            modifier = Modifier.weight(1f)
                        ) {
                            // `tel:` opens the dialer with the number; no CALL_PHONE permission needed.
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                            }.onFailure { FileLogger.w("ContactDetailScreen", "Pozovi: no dialer app on this device") }
                        }
                        // remember(email) rebuilds the click lambda only when the address changes.
                        // The null check inside repeats the enabled condition.
                        QuickAction(
                            icon = AppIcons.email,
                            label = "Email",
                            enabled = email != null,
                            modifier = Modifier.weight(1f),
                            onClick = remember(email) { { if (email != null) sendEmail(context, email) } }
                        )
                        // The weighted cells share the row width between three or four actions.
                        // With four cells and three 8 dp gaps in 328 dp, each cell is (328 − 24) /
                        // 4 = 76 dp.
                        if (canSell) {
                            QuickAction(
                                icon = AppIcons.bag,
                                label = "Prodaja",
                                enabled = true,
                                modifier = Modifier.weight(1f)
                            ) { OpenInvoiceAction(context, contact)() }
                        }
                        // Uredi is always rendered but only clickable with the contacts:update
                        // scope; the text below gives the reason when it is off.
                        QuickAction(
                            icon = AppIcons.edit,
                            label = "Uredi",
                            enabled = canEdit,
                            modifier = Modifier.weight(1f),
                            onClick = onEdit
                        )
                    }
                    if (!canEdit) {
                        // Disabled with the reason shown.
                        Text(
                            "Nemate dozvolu za izmjenu partnera.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }

                    // Kontakt i adresa — the partner's facts, tappable where they are actionable:
                    // phone → dialer, email → mail app, address → maps.
                    InfoSection(title = "Kontakt i adresa") { ContactFactsSection(contact, context) }

                    // Računi — the invoice count goes into the title.
                    if (canSeeInvoices) {
                        // invoiceTotal sets both the title suffix and whether the link is shown.
                        // At 7 the header reads "RAČUNI · 7" after InfoSection uppercases it. At 0
                        // or below there is no count and no link.
                        val count = uiState.invoiceTotal
                        InfoSection(
                            title = if (count > 0) "Ra\u010duni \u00b7 $count" else "Ra\u010duni",
                            action = if (count > 0) ({ ViewAllInvoicesLink(context, contact) }) else null
                        ) { invoiceRows(uiState, zone, context, contact) }
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold so it overlays the whole page. Requiring a non-null contact
    // closes the dialog if the contact disappears from state.
    if (confirmDelete && contact != null) {
        // confirmDelete is cleared only in the success callback, so the dialog stays open showing
        // progress and any deleteError until the delete succeeds. Dismissing also clears the
        // delete error, so a stale one is not shown on the next open.
        AtlasConfirmDialog(
            title = "Obriši partnera",
            message = "Da li ste sigurni da želite obrisati partnera „${contact.name}“?",
            confirmLabel = "Obriši",
            onConfirm = {
                viewModel.delete(onDeleted = {
                    confirmDelete = false
                    onDeleted()
                })
            },
            onDismiss = {
                confirmDelete = false
                viewModel.clearDeleteError()
            },
            isLoading = uiState.isDeleting,
            error = uiState.deleteError
        )
    }
}

/**
 * One partner quick action — an equal-width 60-dp button (centred icon + a small
 * label) on a quiet surface with a hairline edge. A disabled action stays
 * *visible but quiet*.
 */
// Open the mail app's compose screen for the address.
internal fun sendEmail(context: Context, address: String) {
    // startActivity throws when no installed app handles mailto:. runCatching keeps that from
    // crashing the screen, and the failure is only logged, with nothing shown to the user.
    val result = runCatching {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")))
    }
    if (result.exceptionOrNull() != null) {
        FileLogger.w("ContactDetailScreen", "Email: no app takes mailto on this device")
    }
}

// Open the address in a maps app via a `geo:` query.
internal fun openMap(context: Context, address: String) {
    // Uri.encode percent-escapes spaces, commas and other reserved characters, so the whole
    // address stays in the q parameter. For example, "Ulica 5, Grad" becomes
    // "Ulica%205%2C%20Grad". The 0,0 coordinates with a q query make the maps app search for the
    // text.
    val encoded = Uri.encode(address)
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$encoded")))
    }.onFailure { FileLogger.w("ContactDetailScreen", "Adresa: no maps app on this device") }
}

/**
 * Disabled actions dim both the icon and the label to onSurfaceVariant at 45% alpha, and
 * clickable(enabled = false) ignores taps. The icon has no content description because the label
 * text names the action.
 */
@Composable
private fun QuickAction(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val tint = if (enabled) scheme.onSurface else scheme.onSurfaceVariant.copy(alpha = 0.45f)
    // The clip comes before the background, border and clickable, all with the same 14 dp shape,
    // so the fill and the press ripple stay inside the rounded corners.
    Column(
        modifier = modifier
            .height(60.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(scheme.surfaceVariant)
            .border(1.dp, AtlasFormColors.fieldBorder, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.height(3.dp))
        Text(label, fontSize = 12.sp, color = tint)
    }
}

/**
 * A rounded card whose title is uppercased and takes weight(1f), which pushes the optional action
 * to the right edge. Content composes directly in the card's Column, so rows must bring their own
 * horizontal padding.
 */
@Composable
fun InfoSection(
    title: String,
    action: (@Composable () -> Unit)? = null,
    // Optional hairline border around the section.
    edge: Color? = null,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(
                if (edge != null) Modifier.border(1.dp, edge, RoundedCornerShape(16.dp))
                else Modifier
            )
    ) {
        // Quiet upper-case header with the optional action docked right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = title.uppercase(),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.7.sp
            )
            // The action slot is composed inside the header Row, so it is vertically centred on
            // the title.
            action?.invoke()
        }
        content()
    }
}

// Bounds of the fact rows' label column.
internal val FACT_LABEL_MAX = 104.dp
// Smaller than the widest label: [FactRow] lets a long label wrap to two lines.
internal val FACT_LABEL_MIN = 48.dp

/**
 * The column that fits THIS page's labels — the widest measured at the detail
 * text style, plus breathing room — clamped to `[MIN, MAX]` so a large-font
 * label cannot push out its value.
 */
internal fun factLabelColumnWidth(widest: Dp): Dp = (widest + 2.dp).coerceIn(FACT_LABEL_MIN, FACT_LABEL_MAX)


/**
 * Measures every label at the style [FactRow] renders them in and returns the
 * clamped label column width for the page.
 */
@Composable
fun rememberFactLabelWidth(labels: List<String>): Dp {
    // The text measurer is remembered, so its layout cache survives recompositions.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The style FactRow actually renders its labels in (13.sp).
    val style = LocalTextStyle.current.merge(TextStyle(fontSize = 13.sp))
    // Keyed on labels, density and style, so a font-scale or label change re-measures. Widths come
    // back in pixels and are converted to dp. Example at density 2.0: a widest label of 150 px
    // gives 75 dp plus 2, so 77 dp; 250 px gives 127 dp, clamped to 104; an empty list gives 0 dp,
    // raised to 48.
    return remember(labels, density, style) {
        val widest = labels.maxOfOrNull { measurer.measure(it, style).size.width } ?: 0
        with(density) { factLabelColumnWidth(widest.toDp()) }
    }
}

/**
 * labelWidth defaults to the maximum, so rows on a page that never measures its labels still line
 * up at 104 dp.
 */
@Composable
fun FactRow(
    label: String,
    value: String?,
    actionIcon: ImageVector? = null,
    actionLabel: String? = null,
    /** The page-wide measured label column — see [rememberFactLabelWidth]. */
    labelWidth: Dp = FACT_LABEL_MAX,
    action: (() -> Unit)? = null
) {
    // On narrow screens the value goes below the label; wide screens keep the
    // aligned two-column read.
    val narrow = factRowStacked(LocalConfiguration.current.screenWidthDp)
    // clickable comes before padding, so the whole padded row is the touch target. actionLabel
    // becomes the accessibility click label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // min, not fixed: a row grows with a taller value.
            .heightIn(min = 46.dp)
            .then(
                if (action != null) Modifier.clickable(onClickLabel = actionLabel, onClick = action)
                else Modifier
            )
            .padding(horizontal = 16.dp, vertical = if (narrow) 8.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // An empty value is shown as a dimmed em-dash.
        val dim = if (value == null) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
        else MaterialTheme.colorScheme.onSurface
        // In the stacked layout the label sits above the value and labelWidth is not used. Only
        // the wide layout aligns labels to the measured column.
        if (narrow) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Text(value ?: "—", color = dim, fontSize = 14.sp)
            }
        } else {
            Text(
                label,
                modifier = Modifier.width(labelWidth),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
            Text(
                value ?: "—",
                modifier = Modifier.weight(1f),
                color = dim,
                fontSize = 14.sp
            )
        }
        // The trailing icon needs both an icon and an action, so it never suggests a tap that does
        // nothing.
        if (actionIcon != null && action != null) {
            Icon(
                actionIcon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/** Skeleton placeholder rows shown while the partner's invoices load. */
@Composable
internal fun InvoiceRowsSkeleton() {
    // Three placeholder rows, with dividers only after the first two (i < 2), so no line follows
    // the last one.
    SkeletonPulse {
        repeat(3) { i ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.size(18.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f))
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.fillMaxWidth(0.7f).height(10.dp).clip(RoundedCornerShape(4.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f))
                    )
                    // The second bar alternates between 45% and 60% width by row index, so the
                    // rows do not look identical.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.fillMaxWidth(if (i % 2 == 0) 0.45f else 0.6f).height(8.dp).clip(RoundedCornerShape(4.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f))
                    )
                }
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.size(width = 52.dp, height = 10.dp).clip(RoundedCornerShape(4.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f))
                )
            }
            if (i < 2) androidx.compose.material3.HorizontalDivider(color = AtlasFormColors.fieldBorder, thickness = 0.5.dp)
        }
    }
}

/**
 * Uses the whole screen width from Configuration, not the card width. Example: 360 dp stacks; 400
 * dp and wider keep two columns.
 */
internal fun factRowStacked(screenWidthDp: Int): Boolean = screenWidthDp < 400
