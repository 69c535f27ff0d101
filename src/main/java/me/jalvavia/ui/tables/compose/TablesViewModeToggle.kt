package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

/**
 * Sljedeće stanje u ciklusu Auto → Mreža → Tlocrt.
 */
fun nextTablesViewMode(mode: SettingsManager.TablesViewMode): SettingsManager.TablesViewMode = when (mode) {
  // Each mode maps to a different next one, so three taps return to the starting mode.
  SettingsManager.TablesViewMode.AUTO -> SettingsManager.TablesViewMode.GRID
  SettingsManager.TablesViewMode.GRID -> SettingsManager.TablesViewMode.FLOOR_PLAN
  SettingsManager.TablesViewMode.FLOOR_PLAN -> SettingsManager.TablesViewMode.AUTO
}

/** Ime izbora za glasovne čitače i toast poruke. */
fun tablesViewModeName(mode: SettingsManager.TablesViewMode): String = when (mode) {
  SettingsManager.TablesViewMode.AUTO -> "Automatski"
  SettingsManager.TablesViewMode.GRID -> "Mreža"
  SettingsManager.TablesViewMode.FLOOR_PLAN -> "Tlocrt"
}

/** Toast poruka za izabrani prikaz — Automatski objašnjava po čemu bira pogled. */
fun tablesViewModeToast(mode: SettingsManager.TablesViewMode): String {
  if (mode != SettingsManager.TablesViewMode.AUTO) return "Prikaz: ${tablesViewModeName(mode)}"
  return "Prikaz: Automatski — tlocrt gdje sekcija ima raspored, inače mreža"
}

/**
 * Ime izbora **i** šta dodir radi, za glasovne čitače.
 */
fun tablesViewModeDescription(mode: SettingsManager.TablesViewMode, floorPlanShown: Boolean): String {
    // For AUTO the spoken name also states the resolved view, e.g. "Automatski (mreža)" when
    // floorPlanShown is false.
    val shown = if (mode == SettingsManager.TablesViewMode.AUTO) {
        "Automatski (${if (floorPlanShown) "tlocrt" else "mreža"})"
    } else {
        tablesViewModeName(mode)
    }
    // Names the mode the next tap selects, e.g. GRID reads "Prikaz stolova: Mreža. Dodirnite za:
    // Tlocrt".
    return "Prikaz stolova: $shown. Dodirnite za: ${tablesViewModeName(nextTablesViewMode(mode))}"
}

/**
 * Dugme za promjenu prikaza stolova. Ikona prikazuje PRIKAZANI pogled
 * (ne koji dodir pravi). Auto nosi badge.
 */
@Composable
fun TablesViewModeButton(
    mode: SettingsManager.TablesViewMode,
    /** Da li je tlocrt trenutno prikazan. */
    floorPlanShown: Boolean,
    onClick: () -> Unit,
) {
    val description = tablesViewModeDescription(mode, floorPlanShown)
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = description },
    ) {
        // The icon follows floorPlanShown, not mode, so AUTO shows whichever view it resolved to.
        val icon = if (floorPlanShown) AppIcons.map else AppIcons.grid
        val badged = mode == SettingsManager.TablesViewMode.AUTO
        if (badged) {
            // Icons pass a null description because the button's semantics already carry the full
            // spoken text.
            BadgedBox(badge = viewModeBadge) { Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp)) }
        } else {
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp))
        }
    }
}
