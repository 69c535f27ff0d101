/*
 * Keeps composable content as vals in an object, so each lambda is created once and the contact
 * form screen can pass the same instance to icon, info, hint and list-item slots. Most take no
 * parameters and draw fixed content, some of it with text and colours from the current
 * MaterialTheme. A few declare LazyItemScope or RowScope receivers so they can fill lazy-list item
 * and row-scoped slots directly.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.ui.common.AppIcons

// Shared composable lambdas used by the contact form screen.
internal object ContactFormScreenLambdas {
    /**
     * The back icon has a content description so screen readers announce it, while the search and
     * found icons pass null.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(AppIcons.chevronLeft, contentDescription = "Nazad", Modifier.size(20.dp))
    }

    /**
     * The 18 dp size with a 2 dp stroke keeps the spinner well below the indicator's default size.
     */
    internal val lookupSpinner: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    }

    internal val lookupFoundIcon: @Composable () -> Unit = {
        Icon(AppIcons.check, contentDescription = null, tint = CRPS_SUCCESS)
    }

    /**
     * Gives FieldInfo a title and an explanation; the + only splits the long literal across source
     * lines.
     */
    internal val vatNumberInfo: @Composable () -> Unit = {
        FieldInfo(
            "PDV broj",
            "Dodatni PDV broj kupca, koji se štampa na računu kao informacija o kompaniji. Ne šalje se " +
                    "Poreskoj upravi — za fiskalizaciju se uvijek koristi „Identifikacioni broj”.",
        )
    }

    internal val taxCardInfo: @Composable () -> Unit = {
        FieldInfo(
            "Diplomatska kartica",
            "Broj poreske identifikacione kartice koju Uprava prihoda i carina izdaje diplomatama. Kupac sa " +
                    "karticom plaća bez PDV-a (stopa 0%, član 25). Kartica se šalje poreskoj uz pasoš, ne umjesto njega.",
        )
    }

    /**
     * Secondary text at 12 sp on a 16 sp line height, coloured onSurfaceVariant from the theme in
     * effect when it is composed.
     */
    internal val domesticIdHint: @Composable () -> Unit = {
        Text(
            "PIB i JMBG važe samo za crnogorske brojeve — za stranog partnera izaberite PDV broj (VAT), pasoš ili ličnu kartu.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }

    /**
     * Unlike the other lambdas it takes a Modifier, so the caller chooses the spacer's size.
     */
    internal val sizedSpacer: @Composable (Modifier) -> Unit = { modifier: Modifier ->
        Spacer(modifier)
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            AppIcons.search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed as lazy-list item content, giving an 8 dp
     * vertical gap.
     */
    internal val gapItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * The RowScope receiver matches slots whose content is laid out in a row.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Pokušaj ponovo",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
