package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.R
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.sales.VatExemptionPricing
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.auth.compose.theme.iconChipColors
import me.jalvavia.ui.common.AppIcons

/** Disabled-affordance content alpha (Material convention, ~38%). */
private const val DISABLED_ALPHA = 0.38f

/** Strips a leading "VAT " token the operator may have baked into the group name, so we can decide whether to show it once. */
private val VAT_PREFIX = Regex("^VAT(\\s+|$)", RegexOption.IGNORE_CASE)

/**
 * Pure body of the exemption picker — just the selectable group list (no dialog
 * chrome, no confirm).
 * Selection is immediate: tapping a row calls [onGroupSelected] (null = VAT is
 * charged).
 *
 * [ownVatRateKnown] false = the seller's own VAT-group rate is unresolved.
 */
@Composable
fun VatExemptionContent(
    zeroVatGroups: List<SyncVatGroup>,
    selectedGroupId: Int?,
    onGroupSelected: (SyncVatGroup?) -> Unit,
    ownVatRateKnown: Boolean = true,
    uiScale: Float = 1f,
) {
    // Both flags depend only on whether an exemption is currently selected and on ownVatRateKnown.
    // The "Keep VAT" row is gated by the false call and every group row by the true call, so all
    // group rows are always enabled or disabled together.
    val noChargeEnabled = VatExemptionPricing.canSwitch(selectedGroupId != null, false, ownVatRateKnown)
    val chargeEnabled = VatExemptionPricing.canSwitch(selectedGroupId != null, true, ownVatRateKnown)
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp * uiScale),
        horizontalAlignment = Alignment.Start,
    ) {
        // "Keep VAT" — clears the exemption; pricing returns to normal VAT.
        ExemptionOption(
            selected = selectedGroupId == null,
            onClick = { onGroupSelected(null) },
            uiScale = uiScale,
            enabled = noChargeEnabled,
        ) {
            Text(
                text = stringResource(R.string.vat_no_exemption),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp * uiScale,
                fontWeight = FontWeight.Medium,
            )
        }

        // Why a destination is greyed out — the user must be told, never a silent dead option.
        if (!noChargeEnabled || !chargeEnabled) {
            Text(
                text = stringResource(R.string.vat_exemption_rate_unknown),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp * uiScale),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp * uiScale,
                textAlign = TextAlign.Center,
            )
        }

        // The empty-list message appears together with the "Keep VAT" row, which is always
        // present. The loop below then draws nothing.
        if (zeroVatGroups.isEmpty()) {
            Text(
                text = stringResource(R.string.vat_no_zero_groups),
                modifier = Modifier.padding(12.dp * uiScale),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // exemptionLabels maps one-to-one and in order, so labels[i] belongs to zeroVatGroups[i].
        val labels = exemptionLabels(zeroVatGroups)
        zeroVatGroups.forEachIndexed { i, group ->
            val label = labels[i]
            ExemptionOption(
                selected = selectedGroupId == group.id,
                onClick = { onGroupSelected(group) },
                uiScale = uiScale,
                enabled = chargeEnabled,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp * uiScale),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = label.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp * uiScale,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Description, when present, goes under the name.
                    label.description?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp * uiScale,
                        )
                    }
                }
                // showCode already requires a non-empty trimmed code. The pill, however, displays
                // the untrimmed exemptionCode.
                if (label.showCode) {
                    // Per-row icon chip for the exemption code.
                    group.exemptionCode?.let {
                        val vatExemptBg = iconChipColors(
                            AtlasColors.successLight, AtlasColors.successDark,
                        )
                        ValuePill(it, vatExemptBg.first, vatExemptBg.second, uiScale, AppIcons.vatExempt)
                    }
                }
            }
        }
    }
}

/** Human name shown for a group, stripped of any redundant baked-in "VAT " prefix. Falls back to the reason code if the name is blank. */
internal fun exemptionName(group: SyncVatGroup): String {
    // The prefix only matches "VAT" followed by whitespace or the end of the name. So "  VAT
    // Export " becomes "Export", "vat" becomes "" and "VATEX" is left as is.
    val cleaned = group.name.trim().replaceFirst(VAT_PREFIX, "").trim()
    // A name that is empty after stripping falls back to the trimmed code. That is "" when the
    // code is null or blank.
    return cleaned.ifEmpty { group.exemptionCode?.trim().orEmpty() }
}

/** Computes the display label for each group, suppressing the redundant reason-code when groups have distinct names. */
internal fun exemptionLabels(groups: List<SyncVatGroup>): List<ExemptionLabel> {
    val names = groups.map { exemptionName(it) }
    return groups.mapIndexed { i, group ->
        val name = names[i]
        // Is this name shared with ANOTHER group (case-insensitive)? If not, the reason code adds nothing.
        val ambiguous = names.withIndex().any { (j, other) -> j != i && other.equals(name, ignoreCase = true) }
        val code = group.exemptionCode?.trim().orEmpty()
        ExemptionLabel(
            name = name,
            showCode = ambiguous && code.isNotEmpty() && !code.equals(name, ignoreCase = true),
            description = exemptionDescription(group, shownName = name),
        )
    }
}

/**
 * The description to show under a group's name, or null. Suppressed when the
 * description duplicates the name or the reason code (no point repeating the
 * title). [shownName] is threaded through so callers that have already computed
 * it skip re-deriving it. Pure + unit-testable.
 */
internal fun exemptionDescription(
    group: SyncVatGroup,
    shownName: String = exemptionName(group),
): String? {
    // This returns before any comparison, so a non-empty description never matches an empty name
    // or code.
    val desc = group.description?.trim().orEmpty()
    if (desc.isEmpty()) return null
    val code = group.exemptionCode?.trim().orEmpty()
    if (desc.equals(shownName, ignoreCase = true)) return null
    if (desc.equals(code, ignoreCase = true)) return null
    return desc
}

/** One selectable card. [enabled] false → greyed, unclickable, non-selected (no checkmark), a11y-announced disabled. */
@Composable
private fun ExemptionOption(
    selected: Boolean,
    onClick: () -> Unit,
    uiScale: Float,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val primary = MaterialTheme.colorScheme.primary
    // Keying on selected gives the Surface a new identity whenever the selection flips, so any
    // state remembered inside it is recreated rather than carried over.
    key(selected) {
        // The alpha dims the whole card, border and content included. Clicks are blocked
        // separately by the Surface's enabled flag.
        val alpha = if (enabled) 1f else DISABLED_ALPHA
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().alpha(alpha),
            enabled = enabled,
            shape = RoundedCornerShape(12.dp * uiScale),
            color = if (selected) primary.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surfaceVariant,
            border = if (selected) BorderStroke(1.5.dp, primary)
                     else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Row(
                modifier = Modifier.heightIn(min = 56.dp * uiScale)
                    .padding(horizontal = 16.dp * uiScale, vertical = 12.dp * uiScale),
                horizontalArrangement = Arrangement.spacedBy(12.dp * uiScale),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                content()
                // RTL: trailing slot mirrors under RTL automatically.
                if (selected) {
                    Icon(
                        imageVector = AppIcons.success,
                        contentDescription = stringResource(R.string.selected),
                        modifier = Modifier.size(22.dp * uiScale),
                        tint = primary,
                    )
                }
            }
        }
    }
}
