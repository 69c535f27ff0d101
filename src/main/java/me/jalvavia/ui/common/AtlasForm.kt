package me.jalvavia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The error colour for text under and beside form fields (the theme-aware red). */
@Composable
fun fieldErrorText(): Color = WebTone.RED.text

/**
 * The kit's text field: an outlined 12dp field on the form palette. [borderColor] recolours the
 * idle border (e.g. a prefilled-value highlight). The label may be plain ([label]) or composed
 * ([labelContent]); [trailingIcon], [trailingAction] and [trailing] fill the same end slot;
 * [supportingText] shows under the field (red while [isError]) and [footer] below that.
 */
@Composable
fun AtlasTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    labelContent: (@Composable () -> Unit)? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    supportingText: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textStyle: TextStyle = LocalTextStyle.current,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    borderColor: Color? = null,
    footer: (@Composable () -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    Column(modifier) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = textStyle,
            label = labelContent ?: label?.let { { Text(it) } },
            placeholder = placeholder?.let { { Text(it, color = AtlasFormColors.placeholder) } },
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon ?: trailingAction ?: trailing,
            suffix = suffix,
            supportingText = supportingText?.let {
                { Text(it, color = if (isError) fieldErrorText() else scheme.onSurfaceVariant) }
            },
            isError = isError,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else maxLines,
            minLines = minLines,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = scheme.surface,
                unfocusedContainerColor = scheme.surface,
                disabledContainerColor = scheme.surface,
                unfocusedBorderColor = borderColor ?: AtlasFormColors.fieldBorder,
                disabledBorderColor = AtlasFormColors.fieldBorder.copy(alpha = 0.6f),
            ),
        )
        footer?.invoke()
    }
}

/**
 * A form field with its label above: [FieldLabel] (with the required mark), then an
 * [AtlasTextField]. The first of [error], [errorMessage] and [errorText] marks the field red and
 * shows under it; otherwise [helperText] or [supportingText] does. [highlightColor] /
 * [prefilledBy] tint the border of a prefilled value; [counter] is right-aligned under the field.
 * [fieldModifier] ([modifier2], [textFieldModifier]) goes on the field itself, [modifier] on the
 * whole block.
 */
@Composable
fun LabeledTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    required: Boolean = false,
    placeholder: String? = null,
    error: String? = null,
    errorMessage: String? = null,
    errorText: String? = null,
    helperText: String? = null,
    supportingText: String? = null,
    counter: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailing: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    highlightColor: Color? = null,
    prefilledBy: Color? = null,
    fieldModifier: Modifier = Modifier,
    modifier2: Modifier = Modifier,
    textFieldModifier: Modifier = Modifier,
) {
    val shownError = error ?: errorMessage ?: errorText
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(label, required)
        AtlasTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().then(fieldModifier).then(modifier2).then(textFieldModifier),
            placeholder = placeholder,
            isError = shownError != null,
            supportingText = shownError ?: helperText ?: supportingText,
            enabled = enabled,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            trailingIcon = trailing ?: trailingContent,
            suffix = suffix,
            borderColor = highlightColor ?: prefilledBy,
            footer = counter?.let {
                {
                    Text(
                        it,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        textAlign = TextAlign.End,
                    )
                }
            },
        )
    }
}

/** The small label over a form field; [required] adds a red asterisk. */
@Composable
fun FieldLabel(
    text: String,
    required: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val errorColor = fieldErrorText()
    Text(
        text = buildAnnotatedString {
            append(text)
            if (required) withStyle(SpanStyle(color = errorColor)) { append(" *") }
        },
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A field-shaped button that opens a picker: the chosen value (or the muted [placeholder]) with
 * optional leading and trailing icons. [value], [valueLabel] and [title] name the shown value;
 * [icon] is a second name for [trailingIcon], and [tint] colours the leading icon.
 */
@Composable
fun PickerField(
    value: String? = null,
    placeholder: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    valueLabel: String? = null,
    title: String? = null,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    icon: ImageVector? = null,
    tint: Color? = null,
    isEnabled: Boolean = true,
    isError: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    val shown = value ?: valueLabel ?: title
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(scheme.surface)
            .border(1.dp, if (isError) scheme.error else AtlasFormColors.fieldBorder, shape)
            .selectable(selected = false, enabled = isEnabled, role = Role.Button, onClick = onClick)
            .alpha(if (isEnabled) 1f else 0.6f)
            .padding(start = 14.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        leadingIcon?.let {
            Icon(it, null, Modifier.size(18.dp), tint = tint ?: scheme.onSurfaceVariant)
        }
        Text(
            shown ?: placeholder,
            modifier = Modifier.weight(1f),
            color = if (shown != null) scheme.onSurface else AtlasFormColors.placeholder,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        (trailingIcon ?: icon)?.let { Icon(it, null, tint = scheme.onSurfaceVariant) }
    }
}

/** The upper-case caption over a [FormSection], with an optional [trailing] part at its end. */
@Composable
fun SectionLabel(
    text: String,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text.uppercase(),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
        )
        trailing?.invoke(this)
    }
}

/** A card grouping the fields of one form section. */
@Composable
fun FormSection(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, AtlasFormColors.divider, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Label/value pairs shown but not editable here (e.g. tax numbers), in a muted card. */
@Composable
fun ReadOnlyValues(items: List<Pair<String, String>>) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items.forEach { (label, value) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Text(value, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

/**
 * The form screens' bottom bar: an optional message line (red when it is an error) over the
 * action row. [message], [banner] and [saveState] (a save error) name the line; [primary] and
 * the trailing [content] fill the row, shown while [showSave]. The bar rides above the keyboard
 * while [keyboardOpen] and keeps to the list column on a [tablet].
 */
@Composable
fun BottomActionBar(
    keyboardOpen: Boolean,
    tablet: Boolean,
    message: String? = null,
    isError: Boolean = false,
    banner: String? = null,
    bannerIsError: Boolean = false,
    saveState: String? = null,
    showSave: Boolean = true,
    primary: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = ComposableLambdas.AtlasFormKt.emptyBarContent,
) {
    val (line, lineIsError) = when {
        message != null -> message to isError
        banner != null -> banner to bannerIsError
        else -> saveState to true
    }
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(if (keyboardOpen) Modifier.imePadding() else Modifier.navigationBarsPadding()) {
            HorizontalDivider(color = AtlasFormColors.divider)
            Column(
                Modifier.atlasListWidth(tablet).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (line != null) {
                    Text(
                        line,
                        color = if (lineIsError) fieldErrorText() else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (showSave) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        primary?.invoke(this)
                        content()
                    }
                }
            }
        }
    }
}

/**
 * The kit's modal bottom sheet, fully expanded, with the kit's 20dp drag handle. [onDismiss] (or
 * [onDismissRequest]) runs when the operator swipes it away or taps outside; while [canDismiss]
 * is false the sheet refuses to hide.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AtlasBottomSheet(
    onDismiss: (() -> Unit)? = null,
    canDismiss: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { canDismiss || it != SheetValue.Hidden },
    )
    ModalBottomSheet(
        onDismissRequest = { if (canDismiss) (onDismiss ?: onDismissRequest)?.invoke() },
        sheetState = state,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        dragHandle = ComposableLambdas.AtlasFormKt.sheetDragHandle,
        content = content,
    )
}

/**
 * A bottom sheet's title row: the title, then the header's buttons at the end. [actions],
 * [trailing], [action] and the trailing lambda all fill that end slot.
 */
@Composable
fun SheetHeader(
    title: String,
    modifier: Modifier = Modifier,
    actions: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = ComposableLambdas.AtlasFormKt.emptyHeaderContent,
) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        (actions ?: trailing ?: action)?.invoke(this)
        content()
    }
}
