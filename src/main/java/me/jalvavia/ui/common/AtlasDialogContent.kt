/*
 * Builds the kit's two dialog entry points. AtlasDialog and AtlasConfirmDialog each fold their
 * overlapping parameters (aliases such as message/text or confirmText/confirmLabel) into one value
 * per slot. They then open a ScrimDialog with a DialogCard and hand those values to a private
 * AtlasDialogContent, which lays out the card body. AtlasDialog never passes an error, danger
 * colours or a busy state. AtlasConfirmDialog always supplies both side-by-side actions and no
 * full-width one.
 */
package me.jalvavia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.ui.auth.compose.theme.themedDangerButtonColors
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors

/**
 * Holds every resolved slot of a dialog card, so that the two public dialogs share a single
 * layout. Each caller constructs it inside the card's composition and calls it at once with (), so
 * nothing outlives that composition.
 */
private class AtlasDialogContent(
    private val icon: ImageVector?,
    private val tone: WebTone?,
    private val scheme: ColorScheme,
    private val content: (@Composable ColumnScope.() -> Unit)?,
    private val error: String?,
    private val destructive: Boolean,
    private val primary: DialogAction?,
    private val dismiss: DialogAction?,
    private val confirm: DialogAction?,
    private val title: String,
    private val text: String?,
    private val note: String?,
    private val busy: Boolean,
) {
            @Composable
            operator fun invoke() {
                // The card stacks at most five blocks, 14dp apart: icon badge, title block, caller
                // content, error banner and buttons. Each block appears only when its value is
                // non-null.
                Column(
                    Modifier.padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (icon != null) {
                        // A tone gives the badge its c500 shade at 18% alpha; without one the
                        // theme primary is used at 15% alpha.
                        val bgColor = if (tone != null) tone.c500.copy(alpha = 0.18f) else scheme.primary.copy(alpha = 0.15f)
                        Box(
                            Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(bgColor),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The glyph is tinted with the tone's text colour when a tone is set,
                            // else the theme primary, so it matches the badge behind it.
                            val tint = tone?.text ?: scheme.primary
                            Icon(icon, contentDescription = null, Modifier.size(22.dp), tint = tint)
                        }
                    }

                    // Title, text and note get a tighter 6dp spacing than the outer column, so
                    // they read as one group.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                        Text(title, color = scheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                        if (text != null) {
                            Text(text, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        }
                        // The note is always drawn in the amber palette, whatever the tone, with
                        // its own inner padding on a tinted rounded background.
                        if (note != null) {
                            Text(
                                note,
                                Modifier
                                    .padding(top = 4.dp)
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(WebTone.AMBER.c500.copy(alpha = 0.1f))
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                color = WebTone.AMBER.text,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                            )
                        }
                    }

                    // The caller's content runs in a full-width Column, so its ColumnScope
                    // modifiers resolve against the card width.
                    if (content != null) {
                        Column(
                            Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            content = content,
                        )
                    }

                    // The error banner uses the scheme's error colour, both for the text and, at
                    // 10% alpha, for the background.
                    if (error != null) {
                        Text(
                            error,
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(scheme.error.copy(alpha = 0.1f))
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            color = scheme.error,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }

                    // These colours go only to the confirm button of the pair; the full-width
                    // primary button below always uses the primary colours.
                    val colors = if (destructive) themedDangerButtonColors() else themedPrimaryButtonColors()

                    // When no action is given the whole button column and its 4dp top padding are
                    // left out.
                    if (primary != null || dismiss != null || confirm != null) {
                        Column(
                            Modifier.padding(top = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            if (primary != null) {
                                val primaryColors = themedPrimaryButtonColors()
                                Button(
                                    onClick = primary.onClick,
                                    enabled = primary.enabled && !busy,
                                    colors = primaryColors,
                                    shape = RoundedCornerShape(12.dp),
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                ) { AtlasDialogPrimaryLabel(primary) }
                            }
                            if (dismiss != null || confirm != null) {
                                // The pair is drawn when either side is present; passing a null
                                // side is left to DialogButtonPair.
                                DialogButtonPair(dismiss, confirm, confirmColors = colors, busy = busy)
                            }
                        }
                    }
                }
            }
}

/** The label of a dialog's full-width primary button: one line, ellipsized. */
@Composable
fun AtlasDialogPrimaryLabel(action: DialogAction) {
    // A long label is cut to one line with an ellipsis, so the 48dp button height is kept.
    Text(
        text = action.label,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * The kit's dialog: a scrim dialog holding a card laid out by [AtlasDialogContent].
 *
 * Taps outside and Back call [onDismissRequest] (by default [onDismiss], else [onClose]); a null
 * handler or [dismissible] = false keeps the dialog up until one of its actions closes it.
 * [action] (or [tertiaryAction]) is the full-width button; [confirmAction]/[primaryAction] and
 * [dismissAction]/[secondaryAction] are the side-by-side pair below it. [message], [description]
 * and [body] name the same text line, under the optional [supporting] line. [showRetentionNote]
 * adds the amber note that data and settings are kept. [asistentMiMaZatvoren] is accepted from
 * the scan-stop caller and changes nothing here.
 */
@Composable
fun AtlasDialog(
    title: String,
    onDismiss: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = onDismiss ?: onClose,
    dismissible: Boolean = true,
    confirmAction: DialogAction? = null,
    dismissAction: DialogAction? = null,
    action: DialogAction? = null,
    primaryAction: DialogAction? = null,
    secondaryAction: DialogAction? = null,
    tertiaryAction: DialogAction? = null,
    message: String? = null,
    description: String? = null,
    body: String? = null,
    supporting: String? = null,
    icon: ImageVector? = null,
    iconTone: WebTone? = null,
    tone: WebTone? = null,
    showRetentionNote: Boolean = false,
    asistentMiMaZatvoren: Boolean = false,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // message wins over description, which wins over body, and supporting goes on the line above.
    // For example, supporting "A" with description "B" gives "A\nB", and "A" alone gives "A". With
    // none set, or with only an empty supporting, the join yields "" and ifEmpty turns it into
    // null, so the text line is omitted.
    val text = listOfNotNull(supporting, message ?: description ?: body).joinToString("\n").ifEmpty { null }
    val scheme = MaterialTheme.colorScheme
    // With a null onDismissRequest the lambda does nothing, and dismissible is also forced false.
    ScrimDialog(
        onDismiss = { onDismissRequest?.invoke() },
        dismissible = dismissible && onDismissRequest != null,
    ) {
        DialogCard {
            // Each card slot takes the first non-null of its two aliases: action before
            // tertiaryAction, dismissAction before secondaryAction, confirmAction before
            // primaryAction. iconTone wins over tone.
            AtlasDialogContent(
                icon = icon,
                tone = iconTone ?: tone,
                scheme = scheme,
                content = content,
                error = null,
                destructive = false,
                primary = action ?: tertiaryAction,
                dismiss = dismissAction ?: secondaryAction,
                confirm = confirmAction ?: primaryAction,
                title = title,
                text = text,
                note = if (showRetentionNote) "Podaci i podešavanja ostaju sačuvani." else null,
                busy = false,
            )()
        }
    }
}

/**
 * The kit's yes/no confirmation: [onConfirm] on the filled button ([destructive] paints it in the
 * danger colours), [onDismiss] on the outlined one, Back and taps outside. While [busy] (or
 * [isLoading]) both buttons are disabled, the confirm shows a spinner and the dialog cannot be
 * dismissed. [message]/[text], [confirmText]/[confirmLabel] and [error]/[msgError] name the
 * same parts; [content] goes under the text.
 */
@Composable
fun AtlasConfirmDialog(
    title: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    message: String? = null,
    text: String? = null,
    confirmText: String? = null,
    confirmLabel: String? = null,
    dismissText: String = "Otkaži",
    destructive: Boolean = false,
    icon: ImageVector? = null,
    iconTone: WebTone? = null,
    note: String? = null,
    busy: Boolean = false,
    isLoading: Boolean = false,
    error: String? = null,
    msgError: String? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Either flag alone puts the dialog into its working state.
    val working = busy || isLoading
    val scheme = MaterialTheme.colorScheme
    // While working, dismissible is false, so onDismiss is still wired up but is not reachable
    // from Back or from a tap outside.
    ScrimDialog(onDismiss = onDismiss, dismissible = !working) {
        DialogCard {
            // primary is null here, so only the button pair is shown. Its labels fall back to
            // dismissText and to confirmText, then confirmLabel, then the fixed default. Unlike
            // AtlasDialog, text takes message or text alone, with no joining of lines.
            AtlasDialogContent(
                icon = icon,
                tone = iconTone,
                scheme = scheme,
                content = content,
                error = error ?: msgError,
                destructive = destructive,
                primary = null,
                dismiss = DialogAction(dismissText, onDismiss),
                confirm = DialogAction(confirmText ?: confirmLabel ?: "Potvrdi", onConfirm),
                title = title,
                text = message ?: text,
                note = note,
                busy = working,
            )()
        }
    }
}
