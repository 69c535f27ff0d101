/*
 * Builds the email-and-password sign-in form: a brand header, two labelled text fields, an inline
 * credentials error, an optional failure note, the login button and a version label. Every piece
 * of editable state is owned by the caller and passed in as MutableState, so this code only reads
 * it and writes field text, focus flags, password visibility and error clearing back into it.
 * Submission goes through the caller's submit lambda, and state.submitting and canSubmit decide
 * what is enabled.
 */
package me.jalvavia.ui.auth.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp

import me.jalvavia.BuildConfig
import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.AtlasTextField
import me.jalvavia.ui.common.PrimaryActionButton

/**
 * Reading progress.value inside the body subscribes this composable to every progress change, so
 * the header and top gap recompose as the value moves.
 */
@Composable
internal fun EmailPasswordScreenContent(
    state: AuthState.EmailPassword,
    email: MutableState<String>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    credentialsError: MutableState<String?>,
    deviceOffline: Boolean,
    emailFocused: MutableState<Boolean>,
    passwordFocused: MutableState<Boolean>,
    canSubmit: Boolean,
    emailFocus: FocusRequester,
    passwordFocus: FocusRequester,
    progress: State<Float>,
    submit: () -> Unit,
    bringIntoViewRequester: BringIntoViewRequester,
) {
    Column(
        modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        LoginBrandHeader(progress = progress.value)
        // Top gap shrinks from 6dp to nothing as the header progress reaches 1.
        Spacer(Modifier.height(lerp(6.dp, 0.dp, progress.value)))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SmallCapsLabel(stringResource(R.string.auth_email))
            // Each edit stores the text and clears credentialsError, so a stale credentials
            // message disappears as soon as the user types. The field is disabled while
            // state.submitting is true, and the keyboard's Next action moves focus to the password
            // field.
            AtlasTextField(
                value = email.value,
                onValueChange = {
                    email.value = it
                    credentialsError.value = null
                },
                modifier = Modifier
                    .heightIn(min = 52.dp)
                    .focusRequester(emailFocus)
                    .onFocusChanged { emailFocused.value = it.isFocused },
                enabled = !state.submitting,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                leadingIcon = { Icon(AppIcons.email, contentDescription = null) },
            )
        }
        // The bringIntoViewRequester sits on this wrapper, not on the password field alone. A
        // bring-into-view request therefore covers the field, its error text, any note and the
        // login button together.
        Column(
            modifier = Modifier.bringIntoViewRequester(bringIntoViewRequester),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SmallCapsLabel(stringResource(R.string.auth_password))
                // Unlike the email field, this field shows the error styling whenever
                // credentialsError is non-null. The Done action submits only when canSubmit is
                // true; otherwise it sends focus back to the email field.
                AtlasTextField(
                    value = password.value,
                    onValueChange = {
                        password.value = it
                        credentialsError.value = null
                    },
                    modifier = Modifier
                        .heightIn(min = 52.dp)
                        .focusRequester(passwordFocus)
                        .onFocusChanged { passwordFocused.value = it.isFocused },
                    isError = credentialsError.value != null,
                    enabled = !state.submitting,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        if (canSubmit) submit() else emailFocus.requestFocus()
                    }),
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    leadingIcon = { Icon(AppIcons.lock, contentDescription = null) },
                    trailingIcon = {
                        Icon(
                            if (passwordVisible.value) AppIcons.hide else AppIcons.show,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(20.dp).offset(x = (-12).dp).clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = ripple(bounded = false, radius = 20.dp),
                                onClick = { passwordVisible.value = !passwordVisible.value },
                            ),
                        )
                    },
                )
                // The polite live region lets accessibility services announce this message when it
                // appears without interrupting current speech.
                credentialsError.value?.let {
                    Text(
                        text = it,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = signInErrorText(),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
            // A general failure note appears only when there is an error message, the failure is
            // not REJECTED, and no submission is in progress. Starting a retry therefore hides the
            // previous note right away.
            state.error
                ?.takeIf { state.failure != LoginFailure.REJECTED && !state.submitting }
                ?.let {
                    when (state.failure) {
                        // For example, UNAVAILABLE while online shows compactMessage(error) with
                        // the serverDown icon, and NO_ANSWER while online shows the same text with
                        // the noNetwork icon. When deviceOffline is true, either failure shows the
                        // fixed offline text with the noNetwork icon. Every other failure gets a
                        // non-destructive note with the info icon.
                        LoginFailure.UNAVAILABLE, LoginFailure.NO_ANSWER -> SignInNote(
                            text = if (deviceOffline) "Nema internet veze — provjerite mrežu i pokušajte ponovo." else compactMessage(it),
                            icon = if (deviceOffline || state.failure == LoginFailure.NO_ANSWER) AppIcons.noNetwork else AppIcons.serverDown,
                            destructive = true,
                        )
                        else -> SignInNote(compactMessage(it), AppIcons.info, false)
                    }
                }
            // The button is enabled only by canSubmit and shows its loading state while
            // submitting. It calls the same submit lambda as the password field's Done action. The
            // background paints a 14dp rounded shape in the theme background colour behind the
            // button.
            PrimaryActionButton(
                title = stringResource(R.string.auth_login_button).uppercase(),
                onClick = submit,
                modifier = Modifier.background(MaterialTheme.colorScheme.background, RoundedCornerShape(14.dp)),
                enabled = canSubmit,
                isLoading = state.submitting,
                icon = AppIcons.login,
            )
        }
    }
    // This label is emitted after the form Column rather than inside it, so the caller's
    // surrounding layout decides where it is placed.
    Text(
        text = appVersionLabel(BuildConfig.VERSION_NAME, "prod"),
        style = MaterialTheme.typography.bodySmall,
        color = AtlasFormColors.placeholder,
        fontSize = 11.sp,
    )
}
