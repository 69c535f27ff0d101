/*
 * Picks the top bar title from the current transfer mode: each of the three picking modes gets its
 * own transfer title naming the step, and any other mode shows the plain tables title.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class TransferModeTitle(
    private val transferMode: State<TablesViewModel.TransferMode>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state value here makes the title recompose whenever the transfer mode
        // changes.
        when (transferMode.value) {
            is TablesViewModel.TransferMode.UserTransferPicking -> TransferTitle("Prenos korisnika — izaberite sto")
            is TablesViewModel.TransferMode.TableTransferSourcePicking -> TransferTitle("Prenos stola — izvorni sto")
            is TablesViewModel.TransferMode.TableTransferTargetPicking -> TransferTitle("Prenos stola — odredišni sto")
            else -> Text("Stolovi")
        }
    }
}
