package me.jalvavia.ui.auth.compose

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.rememberDeviceOffline

/**
 * Step 1: e-mail and password. Holds the form's state for [EmailPasswordScreenContent]. A rejected
 * sign-in clears the password and shows its reason under the field; the header shrinks while a
 * field has the focus.
 */
@Composable
fun EmailPasswordScreen(
    state: AuthState.EmailPassword,
    onLogin: (String, String) -> Unit,
) {
    val email = remember { mutableStateOf(state.email) }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val credentialsError = remember { mutableStateOf<String?>(null) }
    val emailFocused = remember { mutableStateOf(false) }
    val passwordFocused = remember { mutableStateOf(false) }
    val emailFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val progress = animateFloatAsState(if (emailFocused.value || passwordFocused.value) 1f else 0f, label = "brand")

    LaunchedEffect(state) {
        if (state.email.isNotEmpty()) email.value = state.email
        if (state.failure == LoginFailure.REJECTED && state.error != null) {
            password.value = ""
            credentialsError.value = state.error
        }
    }

    val canSubmit = email.value.isNotBlank() && password.value.isNotEmpty() && !state.submitting
    Column(
        modifier = Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
    ) {
        EmailPasswordScreenContent(
            state = state,
            email = email,
            password = password,
            passwordVisible = passwordVisible,
            credentialsError = credentialsError,
            deviceOffline = rememberDeviceOffline(),
            emailFocused = emailFocused,
            passwordFocused = passwordFocused,
            canSubmit = canSubmit,
            emailFocus = emailFocus,
            passwordFocus = passwordFocus,
            progress = progress,
            submit = { onLogin(email.value.trim(), password.value) },
            bringIntoViewRequester = bringIntoViewRequester,
        )
    }
}
