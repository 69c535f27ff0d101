package me.jalvavia.ui.auth.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.Terminal
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors

/**
 * Step 3: the company's terminals, grouped by warehouse; the last one used here is marked. Terminals
 * this device can't use are folded into one line under the list. An empty list is still loading.
 */
@Composable
fun TerminalPickerScreen(
    terminals: List<Terminal>,
    canSkipPin: Boolean,
    onSelectTerminal: (Terminal) -> Unit,
    onBack: () -> Unit,
    companyName: String?,
    signedInEmail: String?,
    lastUsedTerminalId: Int?,
) {
    val sections = remember(terminals) { terminalSections(terminals.filter { isUsableOnThisDevice(it) }) }
    val folded = remember(terminals) { foldedReasonsLine(terminals) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding()) {
        SignInStepHeader("Izaberite terminal", listOfNotNull(companyName, signedInEmail).joinToString(" · "), onBack)
        if (terminals.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Column
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            sections.forEach { section ->
                section.label?.let { label -> item { SmallCapsLabel(label) } }
                items(section.terminals, key = { it.id }) { terminal ->
                    TerminalCard(terminal, terminal.id == lastUsedTerminalId) { onSelectTerminal(terminal) }
                }
            }
            if (folded.isNotEmpty()) item {
                Text(folded, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (canSkipPin) item { SignInNote("Vaš nalog se prijavljuje bez PIN-a.") }
        }
    }
}

@Composable
private fun TerminalCard(terminal: Terminal, lastUsed: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .border(if (lastUsed) 2.dp else 1.dp, if (lastUsed) MaterialTheme.colorScheme.primary else AtlasFormColors.fieldBorder, shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SignInTile { Icon(AppIcons.terminal, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }
        Column(Modifier.weight(1f)) {
            Text(terminal.fiscalCode ?: "Terminal ${terminal.id}", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            val line = listOfNotNull(terminalRole(terminal)?.label, terminalDetailLine(terminal), if (lastUsed) "Zadnji korišten" else null)
            if (line.isNotEmpty()) Text(line.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Icon(AppIcons.chevronRight, contentDescription = null, tint = AtlasFormColors.placeholder)
    }
}
