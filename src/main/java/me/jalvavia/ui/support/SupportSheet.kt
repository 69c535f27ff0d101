/*
 * Draws the support bottom sheet from the state flow of a SupportViewModel and sends every user
 * action back to that model. SupportSheet collects the state, calls open once, and shows one of
 * three contents by phase: the sent confirmation, the read-only last question, or the contact
 * form. The form's labels, enabled flags and hints come from helper functions that read the state
 * and the online flag; the UI does not compute these itself. While state.sending is true, the
 * sheet cannot be dismissed, the close chip is dimmed and all inputs are disabled. The form and
 * the last-question view share SupportHeader and TopicChip, so a change to either affects both
 * views.
 */
package me.jalvavia.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import me.jalvavia.BuildConfig
import me.jalvavia.JalvaViaApplication
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.auth.compose.theme.iconChipColors
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.AtlasTintedIconButton
import me.jalvavia.ui.common.DialogAction
import me.jalvavia.ui.common.DialogButtonPair
import me.jalvavia.ui.common.DialogCloseChip
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.LabeledTextField
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.SheetHeader
import me.jalvavia.ui.common.WebTone
import me.jalvavia.ui.common.atlasSwitchColors
import me.jalvavia.ui.common.fieldErrorText
import me.jalvavia.ui.common.useIsOffline
import me.jalvavia.ui.contacts.PartnerAvatar
import me.jalvavia.ui.contacts.dial

/** The support sheet: the contact form, the sent confirmation or the last
 * sent question, depending on the phase. */
@Composable
fun SupportSheet(
    onDismiss: () -> Unit,
    model: SupportViewModel = viewModel(),
) {
    // Every emission of model.state recomposes the sheet, so a phase change in the model switches
    // the content shown below without any other call.
    val state by model.state.collectAsState()
    // Only this connectivity flag drives online/offline behaviour in the sheet; it is passed down
    // inverted as online.
    val isOffline = useIsOffline()
    val ctx = LocalContext.current

    // Keying on Unit makes the effect run once when the sheet enters composition and not on later
    // recompositions, so open is not repeated while the sheet stays shown.
    LaunchedEffect(Unit) { model.open() }
    // Once back online, retry a contact lookup that failed.
    LaunchedEffect(isOffline) { if (!isOffline) model.retryContactIfFailed() }

    // Dismissal is disabled while a message is being sent.
    AtlasBottomSheet(onDismiss = onDismiss, canDismiss = !state.sending) {
        // Binding the phase to a local val lets the Sent and Viewing branches smart-cast and read
        // phase.contact and phase.question; every other phase falls through to the form.
        when (val phase = state.phase) {
            is SupportPhase.Sent -> SentContent(
                contact = phase.contact,
                onCall = { number -> dial(ctx, number) },
                onDone = onDismiss,
            )
            is SupportPhase.Viewing -> LastQuestionContent(
                question = phase.question,
                onNew = rememberSupportNewQuestionAction(model),
                onDismiss = onDismiss,
            )
            else -> FormContent(
                state = state,
                online = !isOffline,
                model = model,
                onDismiss = onDismiss,
            )
        }
    }
}

/** Header shared by the form and the last-question view; its only action
 * is the close chip. */
@Composable
private fun SupportHeader(sending: Boolean, onDismiss: () -> Unit) {
    // Both the form and the last-question view place this header above their scrolling body, so it
    // stays fixed while the body scrolls.
    SheetHeader(
        title = "Korisnička podrška",
        modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 4.dp),
        // While sending, the close chip is dimmed and ignores taps.
        action = {
            Spacer(Modifier.width(12.dp))
            Box(Modifier.alpha(if (sending) 0.38f else 1f)) {
                // The alpha only dims the chip, so the click lambda repeats the sending check to
                // make taps do nothing during a send.
                DialogCloseChip(onClick = { if (!sending) onDismiss() })
            }
        },
    )
}

@Composable
private fun ColumnScope.FormContent(
    state: SupportUiState,
    online: Boolean,
    model: SupportViewModel,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // With no keys, remember reads the fiscal code once while the form stays in composition; a
    // later change in the session shows up only after the form leaves and re-enters composition.
    val fiscalCode = remember {
        JalvaViaApplication.instance.sessionManager.getTerminalFiscalCode()
    }
    // Device line shown under the opt-in switch.
    val deviceSubtitle = remember {
        // Built once from the app version name and the fiscal code read above, so the text is not
        // rebuilt on each keystroke.
        supportDeviceSubtitle(
            versionName = BuildConfig.VERSION_NAME,
            terminalCode = fiscalCode,
        )
    }

    // The header sits outside the scrolling column, so the close chip stays visible however long
    // the message gets.
    SupportHeader(sending = state.sending, onDismiss = onDismiss)

    // weight(1f, fill = false) lets the body shrink and scroll when space runs out but not stretch
    // when it is short, which keeps the footer below on screen. The bottom inset is 16dp without a
    // recipient, because no footer follows, and 12dp otherwise.
    Column(
        Modifier
            .weight(1f, fill = false)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 6.dp, bottom = if (state.noRecipient) 16.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The contact card is shown in every form state, including no-recipient.
        ContactCard(
            state = state.contact,
            offline = supportCardOffline(state, online),
            onDial = { number -> dial(ctx, number) },
            onRetry = { model.retryContactIfFailed() },
        )
        // Without a recipient only the card is shown.
        if (!state.noRecipient) {
            // The label and chips use a tighter 6dp gap than the 14dp between sections, so they
            // read as one block.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FieldLabel("O čemu se radi?")
                // Chips lose their click handling while sending, so the topic cannot change in the
                // middle of a send.
                TopicChips(
                    topic = state.topic,
                    enabled = !state.sending,
                    onSelect = { model.pickTopic(it) },
                )
            }
            // Each edit goes straight to model.editMessage, and the counter text comes from
            // supportMessageCounter for the current message.
            LabeledTextField(
                label = "Poruka",
                value = state.message,
                onValueChange = model::editMessage,
                placeholder = "Opišite šta se dešava…",
                counter = supportMessageCounter(state.message),
                enabled = !state.sending,
                singleLine = false,
                minLines = 3,
            )
            // The opt-in value lives in the model, and model.toggleDevice receives the new checked
            // value from the row's toggleable.
            DeviceDataRow(
                checked = state.includeDevice,
                subtitle = deviceSubtitle,
                enabled = !state.sending,
                onChange = model::toggleDevice,
            )
        }
    }

    // No footer without a recipient.
    if (state.noRecipient) return

    // Footer: optional error line, the send button and an optional hint
    // explaining why sending is blocked.
    HorizontalDivider(color = AtlasFormColors.divider)
    // navigationBarsPadding and imePadding keep the send button above both the system navigation
    // bar and an open keyboard.
    Column(
        Modifier
            .navigationBarsPadding()
            .imePadding()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The error line takes space only when the model has set an error string.
        state.error?.let { ErrorLine(it) }
        // The label depends on the kind of the ready contact.
        PrimaryActionButton(
            label = supportSendLabel(state.readyContact?.kind),
            onClick = { model.send(online) },
            enabled = canSendSupport(state, online),
            loading = state.sending,
            icon = AppIcons.email,
        )
        // The hint appears only when supportSendBlocker returns text for the current state and
        // connectivity, next to a button that canSendSupport may have disabled.
        supportSendBlocker(state, online)?.let { blocker ->
            Text(
                blocker,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * FlowRow is an experimental layout API, so this opt-in is needed to compile.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TopicChips(
    topic: SupportTopic?,
    enabled: Boolean,
    onSelect: (SupportTopic) -> Unit,
) {
    // Single-select chip group; chips wrap onto further lines when they
    // don't fit.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the enum order.
        SupportTopic.entries.forEach { entry ->
            val selected = entry == topic
            // The key includes selected and enabled as well as the entry, so Compose treats a chip
            // whose selection or enabled flag changed as a new group and drops its remembered
            // state.
            key(entry, selected, enabled) {
                // Tapping the chip that is already selected does nothing, so the chips can switch
                // the topic but never clear it back to null.
                TopicChip(
                    entry.label,
                    selected = selected,
                    onClick = if (enabled) {
                        { if (!selected) onSelect(entry) }
                    } else {
                        // A null handler makes TopicChip skip the selectable modifier, so disabled
                        // chips also lose their radio-button semantics and ripple.
                        null
                    },
                )
            }
        }
    }
}

/** Selected chip: primary button colors and a leading check; unselected:
 * neutral fill with a 1dp border. Without [onClick] the chip is not
 * selectable. */
@Composable
private fun TopicChip(label: String, selected: Boolean, onClick: (() -> Unit)?) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    val brand = themedPrimaryButtonColors()
    // A percentage corner of 50 gives a full pill whatever height the chip ends up with.
    val shape = RoundedCornerShape(50)
    val container: Color
    val content: Color
    if (selected) {
        container = brand.containerColor
        content = brand.contentColor
    } else {
        container = AtlasFormColors.selectedFill
        content = onSurface
    }
    // Order matters: clip comes first, so the fill, border and ripple all follow the pill outline,
    // and padding comes last, so the inset lies inside the clickable area.
    Row(
        Modifier
            .heightIn(min = 34.dp)
            .clip(shape)
            .background(container)
            .then(
                if (selected) Modifier
                else Modifier.border(1.dp, AtlasFormColors.fieldBorder, shape),
            )
            .then(
                if (onClick != null) {
                    // Together with selectableGroup on the FlowRow, Role.RadioButton announces the
                    // chips as a single-choice group to accessibility services.
                    Modifier.selectable(
                        selected = selected,
                        onClick = onClick,
                        role = Role.RadioButton,
                    )
                } else {
                    // The plain Modifier companion adds nothing, leaving a chip that only displays
                    // its state.
                    Modifier
                },
            )
            // A tighter start inset makes room for the check icon.
            .padding(
                start = if (selected) 10.dp else 14.dp,
                end = 14.dp,
                top = 6.dp,
                bottom = 6.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check is drawn in the content color, so it matches the label on the brand fill.
        if (selected) {
            Icon(AppIcons.check, null, Modifier.size(16.dp), content)
        }
        Text(
            label,
            color = content,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/** Recipient card: avatar or info tile, label, name and status line, and a
 * call button when there is a phone number. Loading, offline and failed
 * lookups are shown inside the card. */
@Composable
private fun ContactCard(
    state: ContactState,
    offline: Boolean,
    onDial: (String) -> Unit,
    onRetry: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    // The card always takes at least 64dp, so switching between loading, failed and ready does not
    // make the sheet jump much in height.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(shape)
            .background(AtlasFormColors.selectedFill)
            .border(1.dp, AtlasFormColors.fieldBorder, shape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Branch order matters. Ready wins even when offline, so a loaded contact stays visible
        // and offline only changes its subtitle. Next, any offline signal shows the offline
        // notice, so only failures while online reach the retry branch. Every remaining state gets
        // the spinner.
        when {
            state is ContactState.Ready -> {
                val c = state.contact
                // Recipients that can receive messages get an initials
                // avatar; others an info glyph on a neutral tile.
                if (c.canReceive) {
                    // Initials come from the same supportCardName text shown beside the avatar, so
                    // the two always agree.
                    PartnerAvatar(
                        initials = supportInitials(supportCardName(c)),
                    )
                } else {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.surfaceVariant),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            AppIcons.info,
                            null,
                            Modifier.size(20.dp),
                            colors.onSurfaceVariant,
                        )
                    }
                }
                // weight(1f) gives the text column all width left over, which pushes the call
                // button to the end of the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        supportCardLabel(c.kind),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.6.sp,
                        color = colors.onSurfaceVariant,
                    )
                    // At most two lines: a long name is cut with an ellipsis.
                    Text(
                        supportCardName(c),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // This is the only place in the ready branch that uses the offline flag;
                    // supportCardSubtitle decides how that flag changes the status line.
                    Text(
                        supportCardSubtitle(c, offline),
                        fontSize = 12.sp,
                        color = colors.onSurfaceVariant,
                        lineHeight = 16.sp,
                    )
                }
                // The call button is composed only when the contact has a phone number; otherwise
                // the text column takes the full width.
                c.phone?.let { phone ->
                    AtlasTintedIconButton(
                        icon = AppIcons.phone,
                        contentDescription = "Pozovi",
                        onClick = { onDial(phone) },
                    )
                }
            }
            // This branch covers both the live connectivity flag and a failed lookup that the
            // model marked as offline, and neither gets a retry button.
            offline || (state is ContactState.Failed && state.offline) -> {
                // Offline: the message can still be written and sent later.
                Icon(
                    AppIcons.offline,
                    null,
                    Modifier.size(22.dp),
                    colors.onSurfaceVariant,
                )
                // Weight keeps the two lines between the icon and the card edge so they wrap
                // instead of overflowing.
                Column(Modifier.weight(1f), Arrangement.Top) {
                    Text(
                        "Nema internet veze",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "Poruku možete već pisati — poslaćete je " +
                            "kad se veza vrati.",
                        fontSize = 12.sp,
                        color = colors.onSurfaceVariant,
                        lineHeight = 16.sp,
                    )
                }
            }
            // Only a failure while online reaches this branch, because offline failures were
            // caught by the branch above.
            state is ContactState.Failed -> {
                // Failed lookup while online: a muted notice with a retry button.
                Icon(
                    AppIcons.warning,
                    null,
                    Modifier.size(22.dp),
                    colors.onSurfaceVariant,
                )
                Column(Modifier.weight(1f), Arrangement.Top) {
                    Text(
                        "Podaci o distributeru nisu učitani",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "Provjerite vezu i pokušajte ponovo.",
                        fontSize = 12.sp,
                        color = colors.onSurfaceVariant,
                        lineHeight = 16.sp,
                    )
                }
                // The retry button calls model.retryContactIfFailed, the same call the sheet makes
                // when connectivity returns.
                TextButton(onClick = onRetry) { Text("Pokušaj ponovo") }
            }
            else -> {
                // Reached by every contact state that is neither Ready nor Failed, when not
                // offline.
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(
                    "Učitavanje…",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** Opt-in row for sending device data; the whole row toggles the switch. */
@Composable
private fun DeviceDataRow(
    checked: Boolean,
    subtitle: String,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The clip comes before toggleable, so the press ripple has rounded corners; the padding comes
    // after it, so the 4dp inset still responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column pushes the switch to the end of the row.
        Column(Modifier.weight(1f), Arrangement.Top) {
            Text(
                "Pošalji i podatke o uređaju",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                subtitle,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 16.sp,
            )
        }
        // The row handles toggling; the switch only shows the state.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = atlasSwitchColors(),
        )
    }
}

/** The send error line above the button, with an error icon. */
@Composable
private fun ErrorLine(text: String) {
    val errorColor = fieldErrorText()
    // Top alignment keeps the icon on the first line when the message wraps, and the icon's 1dp
    // top padding lines it up with that line's text.
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
        Icon(
            AppIcons.error,
            null,
            Modifier
                .size(18.dp)
                .padding(top = 1.dp),
            tint = errorColor,
        )
        // weight(1f) bounds the text to the width left by the icon, so long errors wrap instead of
        // pushing it off the row.
        Text(
            text,
            color = errorColor,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.weight(1f),
        )
    }
}

// ── Success phase ───────────────────────────────────────────────────────

/** Centered confirmation after sending, with "U redu" and, when the
 * contact has a phone number, "Pozovi". */
@Composable
private fun SentContent(
    contact: SupportContact,
    onCall: (String) -> Unit,
    onDone: () -> Unit,
) {
    // The fill and icon color are chosen from the success light and dark tones for the current
    // theme.
    val (fill, ink) = iconChipColors(AtlasColors.successLight, AtlasColors.successDark)
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A 56dp tile around a 28dp icon leaves 14dp of fill on each side.
        Box(
            Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(fill),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                SupportIcons.mailCheck,
                null,
                Modifier.size(28.dp),
                ink,
            )
        }
        Text(
            "Poruka je poslata",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        // The body text depends on the contact and is built entirely by supportSentText.
        Text(
            supportSentText(contact),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // With spacedBy(10.dp) on both sides, this 2dp spacer gives a 10 + 2 + 10 = 22dp gap above
        // the buttons, compared with 10dp between the other items.
        Spacer(Modifier.size(2.dp))
        // "Pozovi" is offered only when there is a number to call.
        DialogButtonPair(
            contact.phone?.let { phone ->
                DialogAction(
                    label = "Pozovi",
                    onClick = { onCall(phone) },
                )
            },
            DialogAction(
                label = "U redu",
                onClick = onDone,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Read-only view of the last sent question: a green status banner, the
 * topic and the message, and a "Novo pitanje" button in the footer. */
@Composable
private fun ColumnScope.LastQuestionContent(
    question: SentSupportQuestion,
    onNew: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The send time is formatted by SupportHome.model.sentClock once per timestamp and recomputed
    // only when atMillis changes.
    val sentAt = remember(question.atMillis) { SupportHome.model.sentClock(question.atMillis) }
    // The banner's fill and ink come from supportGreen, so they follow the current light or dark
    // theme.
    val green = supportGreen()

    // Nothing is ever sending in this view, so the close chip is always active here.
    SupportHeader(sending = false, onDismiss = onDismiss)

    // Same scrolling body as the form, but the bottom inset is fixed at 12dp because a footer
    // always follows.
    Column(
        Modifier
            .weight(1f, fill = false)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 6.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Green status banner with the send time.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(green.fill)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                AppIcons.success,
                null,
                Modifier.size(24.dp),
                green.ink,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    "Pitanje poslato u $sentAt",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = green.ink,
                )
                Text(
                    supportSentByline(question),
                    fontSize = 12.sp,
                    color = colors.onSurfaceVariant,
                    lineHeight = 16.sp,
                )
            }
        }

        // The sent topic as a selected, non-interactive chip.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            FieldLabel("O čemu se radi?")
            // A null onClick makes this chip display only, so the sent topic cannot be changed
            // here.
            TopicChip(label = question.topic.label, selected = true, onClick = null)
        }
        // The sent message in a bordered, read-only well.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            FieldLabel("Poruka")
            // A plain Text styled like a field is used, so the sent message can be read but not
            // edited.
            Text(
                question.message,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(AtlasFormColors.selectedFill)
                    .border(1.dp, AtlasFormColors.fieldBorder, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    // Footer with the single primary action; closing is done from the header.
    HorizontalDivider(color = AtlasFormColors.divider)
    // Only navigation-bar padding is applied: this view has no text input, so no keyboard inset is
    // needed.
    Column(
        Modifier
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The onNew action comes from rememberSupportNewQuestionAction in SupportSheet; this
        // button only calls it.
        PrimaryActionButton(
            label = "Novo pitanje",
            onClick = onNew,
            icon = AppIcons.edit,
        )
    }
}

/** Green status colors: a 10% tint of the web green as fill, and an ink
 * that stays readable in both light and dark themes. */
@Composable
fun supportGreen(): SupportGreen {
    // Dark mode decides the ink; the fill is the same 10% tint in both themes.
    val dark = AtlasFormColors.isDark()
    return SupportGreen(
        fill = WebTone.GREEN.c500.copy(alpha = 0.10f),
        ink = if (dark) WebTone.GREEN.c400 else AtlasColors.successDark,
    )
}

/**
 * Trims the name, splits it on runs of whitespace, drops empty pieces, keeps the first two words
 * and uppercases the first character of each. For example, "  ab  cd ef " becomes "AC" and "ab"
 * becomes "A". A blank or empty name splits to a single empty piece, which the filter removes, so
 * the result falls back to "?".
 */
internal fun supportInitials(name: String): String =
    name.trim().split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.take(1).uppercase() }
        .ifEmpty { "?" }
