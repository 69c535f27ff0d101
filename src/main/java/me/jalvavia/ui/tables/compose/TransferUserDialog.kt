package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.report.Cashier
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.ui.common.AtlasTextField
import me.jalvavia.ui.common.DialogCard
import me.jalvavia.ui.common.DialogHeader
import me.jalvavia.ui.common.DialogPane
import me.jalvavia.ui.common.DialogScrollArea
import me.jalvavia.ui.common.ScrimDialog
import me.jalvavia.util.stoLabel

/**
 * Picks the user [fromTable] is handed to, from the company's users. The user holding the table
 * can't be picked; the picked row shows a spinner while [isBusy], and [error] tells why the last
 * attempt failed.
 */
@Composable
fun TransferUserDialog(
    fromTable: TableStatus,
    isBusy: Boolean,
    error: String?,
    onCancel: () -> Unit,
    onPickDestination: (Int) -> Unit,
) {
    // Null until the list has been asked for; a failed request shows as an empty list.
    var users by remember { mutableStateOf<List<Cashier>?>(null) }
    var query by remember { mutableStateOf("") }
    var pickedId by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(Unit) {
        users = withContext(Dispatchers.IO) {
            runCatching { JalvaViaApplication.instance.apiClient.invoiceService.getCashiers().execute().body()?.data?.data }
                .getOrNull().orEmpty()
        }
    }
    ScrimDialog(onDismiss = onCancel, dismissible = !isBusy) {
        DialogCard {
            DialogPane(header = { DialogHeader("Prenos korisnika — ${stoLabel(fromTable.label)}", onCancel) }) {
                AtlasTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = "Pretraži korisnike…",
                    leadingIcon = userSearchIcon,
                    isError = error != null,
                    supportingText = error,
                )
                DialogScrollArea(Modifier.padding(top = 8.dp), Arrangement.spacedBy(2.dp)) {
                    val shown = users.orEmpty().filter { it.displayName.contains(query.trim(), ignoreCase = true) }
                    if (users == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                    else if (shown.isEmpty()) Text("Nema korisnika", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    shown.forEach { user ->
                        val state = transferUserRowState(user.id, fromTable.lockedByUserId, pickedId, isBusy)
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = state == TransferUserRowState.IDLE && !isBusy) {
                                    pickedId = user.id
                                    onPickDestination(user.id)
                                }
                                .padding(horizontal = 4.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                user.displayName,
                                Modifier.weight(1f),
                                color = if (state == TransferUserRowState.INERT) {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                            )
                            if (state == TransferUserRowState.PENDING) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }
}

/** The user already holding the table is inert; the picked user is pending while the transfer runs. */
internal fun transferUserRowState(userId: Int, holderId: Int?, pickedId: Int?, busy: Boolean): TransferUserRowState = when {
    userId == holderId -> TransferUserRowState.INERT
    busy && userId == pickedId -> TransferUserRowState.PENDING
    else -> TransferUserRowState.IDLE
}
