/*
 * Builds the reports landing screen in Compose: a fixed grouping of report types is drawn as
 * rounded cards, with one clickable row per type. Each row's title, hint and icon come from the
 * ReportType extension functions below, and ReportSummaryLine reuses the same title and icon
 * through ReportIconTile. The offline flag from useIsOffline is read once per composition. It
 * decides, row by row, whether a row can be opened, and each change of that flag is written to the
 * file log.
 */
package me.jalvavia.ui.reports

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.report.ReportType
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.SectionLabel
import me.jalvavia.ui.common.atlasPageGutter
import me.jalvavia.ui.common.useIsOffline
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.network.NetworkStatusManager

/**
 * Display order comes from this list: groups run top to bottom, and types within a group run in
 * list order. A ReportType not listed here never gets a row.
 */
private val ReportGroups: List<Pair<String, List<ReportType>>> = listOf(
    "Stanje kase" to listOf(
        ReportType.BALANCE_SNAPSHOT,
        ReportType.DAILY,
        ReportType.PERIODIC
    ),
    "Prodaja" to listOf(
        ReportType.SALES_BY_PRODUCTS,
        ReportType.SALES_BY_PRODUCTS_BY_CASHIER,
        ReportType.CUSTOMER_TURNOVER,
        ReportType.EMPLOYEE_TURNOVER
    ),
    "Žurnali" to listOf(
        ReportType.ELECTRONIC_JOURNAL,
        ReportType.OFFLINE_JOURNAL,
        ReportType.CORRECTIVE_JOURNAL
    )
)

/**
 * Only the two sales-by-product types get a custom title; every other type falls back to
 * displayName. The word joiner after the en dash and the non-breaking spaces make the tail "–po
 * grupama" unbreakable, so the title can wrap only at the ordinary spaces before it.
 */
fun ReportType.getTitle(): String = when (this) {
    ReportType.SALES_BY_PRODUCTS -> "Prodaja po artiklima –\u2060\u00A0po\u00A0grupama"
    ReportType.SALES_BY_PRODUCTS_BY_CASHIER -> "Prodaja po artiklima –\u2060\u00A0po\u00A0kasiru"
    else -> displayName
}

/**
 * There is no else branch, so a new ReportType constant will not compile here until it is given a
 * hint.
 */
fun ReportType.getHint(): String = when (this) {
    ReportType.SALES_BY_PRODUCTS -> "Po kategorijama, od – do"
    ReportType.SALES_BY_PRODUCTS_BY_CASHIER -> "Za svakog kasira posebno"
    ReportType.BALANCE_SNAPSHOT -> "Gotovina u ENU sada"
    ReportType.DAILY -> "Jedan dan, zaključno sa jučerašnjim"
    ReportType.PERIODIC -> "Od – do"
    ReportType.CUSTOMER_TURNOVER -> "Kupci sa PIB-om"
    ReportType.EMPLOYEE_TURNOVER -> "Ukupno po kasiru"
    ReportType.ELECTRONIC_JOURNAL -> "Svi fiskalizovani računi"
    ReportType.OFFLINE_JOURNAL -> "Računi izdati bez interneta"
    ReportType.CORRECTIVE_JOURNAL -> "Korektivni računi"
}

/**
 * This is exhaustive like getHint, so every type must have an icon before the code builds.
 */
fun ReportType.getIcon(): ImageVector = when (this) {
    ReportType.SALES_BY_PRODUCTS -> AppIcons.articles
    ReportType.SALES_BY_PRODUCTS_BY_CASHIER -> AppIcons.cashier
    ReportType.BALANCE_SNAPSHOT -> AppIcons.balanceSnapshot
    ReportType.DAILY -> AppIcons.today
    ReportType.PERIODIC -> AppIcons.dateRange
    ReportType.CUSTOMER_TURNOVER -> AppIcons.people
    ReportType.EMPLOYEE_TURNOVER -> AppIcons.employee
    ReportType.ELECTRONIC_JOURNAL -> AppIcons.journal
    ReportType.OFFLINE_JOURNAL -> AppIcons.offline
    ReportType.CORRECTIVE_JOURNAL -> AppIcons.corrective
}

/**
 * Reports landing page: report types in three groups, one row per report.
 * While offline only [ReportType.BALANCE_SNAPSHOT] stays enabled; the other rows
 * are dimmed and show "Potreban je internet" instead of their hint.
 * Tapping an enabled row calls [onOpen].
 */
@Composable
fun ReportList(
    onOpen: (ReportType) -> Unit,
    scrollState: ScrollState,
    modifier: Modifier = Modifier
) {
    // A change in this value triggers recomposition, which recomputes every row's enabled flag.
    val isOffline: Boolean = useIsOffline()
    // The effect is keyed on isOffline, so it runs on first composition and again only when the
    // value flips. That gives one log line per transition, not one per recomposition.
    LaunchedEffect(isOffline) {
        if (isOffline) {
            // The probe value and NetworkStatusManager status are used only for the log text;
            // gating depends on isOffline alone.
            val probeOffline: Boolean = JalvaViaApplication.instance.connectivityProbe.isOffline.value
            FileLogger.i(
                "ReportList",
                "[reports] offline — only Presjek stanja can be opened (probe " +
                    (if (probeOffline) "offline" else "online") + ", network status " +
                    NetworkStatusManager.status.value.toString() + ")"
            )
        } else {
            // This branch also runs on first composition whenever the screen opens online.
            FileLogger.i("ReportList", "[reports] online — all reports can be opened")
        }
    }
    // BoxWithConstraints exposes maxWidth, so the side gutter can follow the available width.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val atlasPageGutter: Dp = atlasPageGutter(maxWidth)
        // Padding comes after verticalScroll, so it sits inside the scrolled content and the 24dp
        // bottom gap scrolls along with the rows. The scroll position lives in the caller's
        // ScrollState.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
            .padding(start = atlasPageGutter, top = 8.dp, end = atlasPageGutter, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            for (group in ReportGroups) {
                val title = group.first
                val types = group.second
                SectionLabel(title)
                // Clipping before the background gives the surfaceVariant fill its rounded 14dp
                // corners, and each group becomes one card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    for (index in types.indices) {
                        val type = types[index]
                        // Dividers go only between rows, never above the first one. The 64dp start
                        // inset equals 16dp row padding plus the 36dp tile plus 12dp spacing, so
                        // the line starts under the text column.
                        if (index > 0) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 64.dp),
                                color = AtlasFormColors.divider
                            )
                        }
                        // Offline gating: only Presjek stanja may be opened without internet.
                        val enabled = !isOffline || (type == ReportType.BALANCE_SNAPSHOT)
                        // The lambda captures this iteration's type, so each row opens its own
                        // report.
                        ReportListRow(
                            type = type,
                            enabled = enabled,
                            onClick = { onOpen(type) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Single report row: icon tile, title, hint line and chevron.
 * Disabled rows are drawn at half opacity and ignore clicks.
 */
@Composable
private fun ReportListRow(
    type: ReportType,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // selectable comes before alpha and padding, so the click and ripple area covers the full row
    // including the 16dp side padding. alpha then dims everything drawn inside. selected is always
    // false because the row acts as a button, not a toggle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .selectable(
                selected = false,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tile uses the default 36dp size, which is what the divider inset above assumes.
        ReportIconTile(icon = type.getIcon())
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title has no maxLines, so long titles wrap; this is where getTitle's
            // non-breaking characters matter.
            Text(
                text = type.getTitle(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )
            // The hint is kept to a single ellipsized line. On a disabled row the offline notice
            // replaces the hint, so the hint text is not shown while offline.
            Text(
                text = if (enabled) type.getHint() else "Potreban je internet",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The chevron is decorative and has no content description; the row's Button role carries
        // the semantics.
        Icon(
            imageVector = AppIcons.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.outline
        )
    }
}

/**
 * Rounded square icon tile on a 12% primary background.
 */
@Composable
fun ReportIconTile(icon: ImageVector, size: Dp = 36.dp) {
    // Whatever the tile size (36dp in the list, 38dp in the summary), the icon stays 19dp and
    // centered. clip precedes background so the tinted fill follows the 10dp corners.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Summary line for a selected report: icon tile, title, optional summary text
 * and an edit button that is enabled only when [editEnabled].
 */
@Composable
fun ReportSummaryLine(
    type: ReportType,
    summary: String?,
    editEnabled: Boolean,
    onEdit: () -> Unit
) {
    // The end padding is only 4dp while the start padding is 14dp, leaving the trailing TextButton
    // close to the card edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 38dp tile is used here, slightly larger than the list's default.
        ReportIconTile(icon = type.getIcon(), size = 38.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Unlike the list row, the title here is limited to one ellipsized line.
            Text(
                text = type.getTitle(),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A null or blank summary drops the second line entirely, so only the title is shown.
            // The null check smart-casts summary for the Text below.
            if ((summary != null) && !summary.isBlank()) {
                Text(
                    text = summary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
        // When editEnabled is false the button is disabled and onEdit is never called from it.
        TextButton(
            onClick = onEdit,
            enabled = editEnabled
        ) {
            Text(text = "Promjena", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

private const val NBSP = '\u00A0'

private const val WORD_JOINER = '\u2060'
