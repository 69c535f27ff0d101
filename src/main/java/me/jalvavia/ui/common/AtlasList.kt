package me.jalvavia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.ui.auth.compose.theme.themedTopAppBarColors

/** The empty-list title for a search that found nothing. */
fun noResultsTitle(query: String): String = "Nema rezultata za „${query.trim()}“"

/**
 * A list screen's top bar: back arrow, title and the screen's [actions], over the kit's
 * hairline.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListScreenTopAppBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Column {
        TopAppBar(
            title = { Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(AppIcons.back, contentDescription = "Nazad") }
            },
            actions = actions,
            colors = themedTopAppBarColors(),
        )
        TopBarHairline()
    }
}

/** The search field over a list: search glyph, [placeholder], and a clear button once typed. */
@Composable
fun ListSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val clear = remember(onQueryChange) { ClearQueryAction(onQueryChange) }
    AtlasTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = placeholder,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
        leadingIcon = { Icon(AppIcons.search, contentDescription = null) },
        trailingIcon = if (query.isNotEmpty()) {
            { IconButton(onClick = clear) { Icon(AppIcons.close, contentDescription = "Obriši pretragu") } }
        } else {
            null
        },
    )
}

/** The kit's thin progress bar: indeterminate, or at [progress] (0..1) when given. */
@Composable
fun AtlasLinearProgress(
    modifier: Modifier = Modifier,
    progress: (() -> Float)? = null,
) {
    val color = MaterialTheme.colorScheme.primary
    val track = color.copy(alpha = 0.15f)
    if (progress != null) {
        LinearProgressIndicator(progress = progress, modifier = modifier, color = color, trackColor = track)
    } else {
        LinearProgressIndicator(modifier = modifier, color = color, trackColor = track)
    }
}

/**
 * What a list shows when it has no rows: the [icon] in a tinted tile, the [title], an optional
 * line ([subtitle], [description] or [message]) and an optional action. [secondaryAction] draws
 * the action outlined instead of filled.
 */
@Composable
fun ListEmptyState(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    description: String? = null,
    message: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    actionIcon: ImageVector? = null,
    secondaryAction: Boolean = false,
) {
    ListStateColumn(modifier, icon, WebTone.SLATE, title, subtitle ?: description ?: message) {
        if (actionLabel != null && onAction != null) {
            if (secondaryAction) {
                OutlineActionButton(text = actionLabel, onClick = onAction)
            } else {
                AtlasFilledButton(text = actionLabel, onClick = onAction, icon = actionIcon, height = 44.dp)
            }
        }
    }
}

/**
 * What a list shows when its load failed: an error tile, the [title], the failure ([message] or
 * [detail]) and a retry button when [onRetry] (or [retry]) is given.
 */
@Composable
fun ListErrorState(
    title: String,
    message: String? = null,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    detail: String? = null,
    retry: (() -> Unit)? = null,
) {
    ListStateColumn(modifier, AppIcons.error, WebTone.RED, title, message ?: detail) {
        (onRetry ?: retry)?.let {
            AtlasFilledButton(text = "Pokušaj ponovo", onClick = it, icon = AppIcons.refresh, height = 44.dp)
        }
    }
}

@Composable
private fun ListStateColumn(
    modifier: Modifier,
    icon: ImageVector,
    tone: WebTone,
    title: String,
    line: String?,
    action: @Composable () -> Unit,
) {
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 360.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)).background(tone.c500.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = tone.text)
            }
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            if (line != null) {
                Text(
                    line,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            action()
        }
    }
}

/**
 * The dialog for a failed request while the list stays on screen: the failure text, "Pokušaj
 * ponovo" when it is [retryable] (or [isRetryable]), and a close button.
 */
@Composable
fun NetworkErrorDialog(
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    message: String? = null,
    error: String? = null,
    retryable: Boolean = false,
    isRetryable: Boolean = false,
) {
    val canRetry = retryable || isRetryable
    AtlasDialog(
        title = "Greška",
        onDismiss = onDismiss,
        message = message ?: error,
        icon = AppIcons.noNetwork,
        iconTone = WebTone.RED,
        confirmAction = if (canRetry) {
            DialogAction("Pokušaj ponovo", {
                onDismiss()
                onRetry()
            })
        } else {
            null
        },
        dismissAction = if (canRetry) DialogAction("Zatvori", onDismiss) else null,
        action = if (canRetry) null else DialogAction("U redu", onDismiss),
    )
}
