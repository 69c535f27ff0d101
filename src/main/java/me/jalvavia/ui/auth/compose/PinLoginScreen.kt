package me.jalvavia.ui.auth.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.model.Terminal
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.PrimaryActionButton

/**
 * Step 4: the operator's PIN for [terminal], typed on the keypad. A wrong PIN empties the field;
 * an unavailable server shows a red note instead of the plain error line.
 */
@Composable
fun PinLoginScreen(
    terminal: Terminal,
    fiscalCode: String,
    error: String?,
    onSubmit: (String) -> Unit,
    availableTerminals: List<Terminal>,
    companyName: String?,
    onBack: (() -> Unit)? = null,
    onSwitchAccount: () -> Unit = {},
    isSubmitting: Boolean = false,
    wrongPin: Boolean = false,
    unavailable: Boolean = false,
) {
    var pin by remember(terminal.id) { mutableStateOf("") }
    LaunchedEffect(wrongPin, error) { if (wrongPin) pin = "" }
    val subtitle = listOfNotNull(terminal.fiscalCode ?: fiscalCode.ifEmpty { null }, companyName).joinToString(" · ")

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SignInStepHeader("Unesite PIN", subtitle.ifEmpty { null }, onBack)
        Column(
            Modifier.widthIn(max = 360.dp).fillMaxWidth().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                repeat(pinSlotCount(pin.length)) { i ->
                    val filled = i < pin.length
                    Box(
                        Modifier.size(14.dp).border(1.5.dp, MaterialTheme.colorScheme.primary, CircleShape)
                            .background(if (filled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.background, CircleShape)
                    )
                }
            }
            if (error != null) {
                if (unavailable) SignInNote(error, AppIcons.noNetwork, destructive = true)
                else Text(error, color = signInErrorText(), fontSize = 14.sp)
            }
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫")).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { key ->
                        Box(Modifier.weight(1f).height(56.dp)) {
                            when (key) {
                                "" -> Unit
                                "⌫" -> OutlinedButton(onClick = { pin = pin.dropLast(1) }, enabled = !isSubmitting, modifier = Modifier.fillMaxSize(), shape = RoundedCornerShape(12.dp)) {
                                    Icon(AppIcons.backspace, contentDescription = "Obriši")
                                }
                                else -> OutlinedButton(
                                    onClick = { if (pin.length < PIN_MAX_DIGITS) pin += key },
                                    enabled = !isSubmitting,
                                    modifier = Modifier.fillMaxSize(),
                                    shape = RoundedCornerShape(12.dp),
                                ) { Text(key, fontSize = 22.sp) }
                            }
                        }
                    }
                }
            }
            PrimaryActionButton(text = "Prijavi se", onClick = { onSubmit(pin) }, enabled = pin.isNotEmpty(), isLoading = isSubmitting, icon = AppIcons.login)
            TextButton(onClick = onSwitchAccount) { Text("Prijava drugim nalogom") }
            Spacer(Modifier.height(8.dp))
        }
    }
}
