/*
 * Lays out the tiles section as a spaced column with the colour swatch above a small note. The
 * swatch receives the caller's look, onChange and pickPrice state unchanged, so its edits flow
 * back through the same updater callback. The note text is picked from the look's tile scheme and
 * its global product colour.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

/** Sadržaj sekcije pločica: odabir boje preko cijele širine i napomena ispod njega. */
@Composable
internal fun TilesSectionColumnContent(
    look: SalesLook,
    tilesColoured: Boolean,
    onChange: ((SalesLook) -> SalesLook) -> Unit,
    pickPrice: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // TileColorSwatch gets tilesColoured as its scheme flag.
        SwatchFillWidth {
            TileColorSwatch(
                scheme = tilesColoured,
                look = look,
                onChange = onChange,
                pickPrice = pickPrice,
            )
        }
        Text(
            // Napomena ovisi o shemi boja pločica i o globalnoj boji artikala.
            text = when {
                // This case is checked first, so a non-default tile scheme decides the note even
                // when the global product colour is also set.
                look.tileScheme != SettingsManager.TabletGridColorScheme.DEFAULT ->
                    "Važi samo uz Boja pločica „Podrazumijevano“ — uz „${look.tileScheme.displayName}“" +
                        " cijena je u boji teksta pločice."
                // This case is reached only with the DEFAULT tile scheme. The else note applies
                // only when both settings are DEFAULT.
                look.globalProductColor != SettingsManager.ProductItemColor.DEFAULT ->
                    "Važi samo kad Svi artikli (Boje) nemaju boju — uz „${look.globalProductColor.displayName}“" +
                        " cijena je u boji teksta pločice."
                else -> "Važi za pločice bez svoje boje."
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
