package me.jalvavia.ui.tables.compose

import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.ui.tables.compose.TablesViewModel.TransferMode
import me.jalvavia.ui.tables.compose.TablesViewModel.TransferMode.TableTransferSourcePicking
import me.jalvavia.ui.tables.compose.TablesViewModel.TransferMode.TableTransferTargetPicking
import me.jalvavia.ui.tables.compose.TablesViewModel.TransferMode.UserTransferPicking
import me.jalvavia.util.stoLabel

/** Alpha of a dimmed tile. */
internal const val TRANSFER_DIM_ALPHA = 0.4f

/**
 * THE eligibility predicate for transfer picking, shared by [dimmedInTransfer] and the dead-end
 * detection.
 *  - source (table OR user transfer): only a table with orders that is locked by nobody or by the
 *    acting user,
 *  - target: only a table other than the source that nobody has locked,
 *  - any other mode: every table.
 */
internal fun canPickInTransfer(table: TableStatus, mode: TransferMode, currentUserId: Int): Boolean =
    when (mode) {
        is TableTransferSourcePicking, UserTransferPicking ->
            table.orderCount > 0 && table.lockedByUserId.let { it == null || it == currentUserId }
        is TableTransferTargetPicking -> table.id != mode.fromTableId && table.lockedByUserId == null
        else -> true
    }

/** THE dimming predicate — the [canPickInTransfer] negation, except that the source tile of a table transfer is never dimmed. */
internal fun dimmedInTransfer(table: TableStatus, mode: TransferMode, currentUserId: Int): Boolean {
    // In target picking the source table fails canPickInTransfer because its id equals
    // fromTableId. It is still kept at full alpha so the chosen source stays visible.
    if (mode is TableTransferTargetPicking && table.id == mode.fromTableId) {
        return false
    }
    return !canPickInTransfer(table, mode, currentUserId)
}

/**
 * Dead-end detection: picking is impossible in the current section — the mode has a dead-end
 * text (see [transferDeadEndText]) and the tile list is non-empty with no tile passing
 * [canPickInTransfer]. An empty list never counts as a dead end.
 */
internal fun transferDeadEnd(tables: List<TableStatus>, mode: TransferMode, currentUserId: Int): Boolean =
    transferDeadEndText(mode) != null && tables.isNotEmpty() &&
        tables.none { canPickInTransfer(it, mode, currentUserId) }

/** Person-facing reason why a dead-end transfer section cannot act, or null outside dead-end transfer modes. */
internal fun transferDeadEndText(mode: TransferMode): String? = when (mode) {
    is TableTransferSourcePicking, UserTransferPicking ->
        "Nema stola koji se mo\u017ee prenijeti — u ovoj sekciji su prazni ili ih koristi drugi korisnik."
    is TableTransferTargetPicking ->
        "Nema slobodnog stola za prenos — ostali stolovi u ovoj sekciji su zauzeti."
    else -> null
}

/** The refusal for picking [table] in a user transfer, or null when the user may pick it. */
internal fun userTransferRefusal(table: TableStatus, currentUserId: Int): String? = when {
    // The order check comes first. An empty table that another user has locked gets the "no
    // orders" text, not the lock text.
    table.orderCount <= 0 -> "${stoLabel(table.label)} nema narud\u017ebine za prenos"
    // This follows the source rule in canPickInTransfer: no lock, or a lock by the acting user,
    // passes. For example, lockedByUserId 7 with currentUserId 7 gives null.
    table.lockedByUserId != null && table.lockedByUserId != currentUserId -> lockedByOtherText(table)
    else -> null
}

/** The person-facing text for a table locked by another user, naming the holder when known. */
internal fun lockedByOtherText(table: TableStatus): String {
    // A null or blank name, such as "  ", falls back to the generic "drugi korisnik" wording.
    val holder = table.lockedByUserName?.takeIf { it.isNotBlank() }
    return if (holder != null) "${stoLabel(table.label)} koristi $holder" else "${stoLabel(table.label)} koristi drugi korisnik"
}

/** Hint telling which tiles can be picked in the current mode, or null outside transfer picking. */
internal fun transferPickHint(mode: TransferMode): String? = when (mode) {
    is TableTransferSourcePicking, UserTransferPicking ->
        "Može se izabrati sto sa narudžbinama koji ne koristi drugi korisnik."
    is TableTransferTargetPicking ->
        "Može se izabrati samo slobodan sto."
    else -> null
}

/** Top-bar title while a table is being picked for a transfer, or null outside transfer picking. */
internal fun transferTitleText(mode: TransferMode): String? = when (mode) {
    UserTransferPicking -> "Prenos korisnika — izaberite sto"
    is TableTransferSourcePicking -> "Prenos stola — izvorni sto"
    is TableTransferTargetPicking -> "Prenos stola — odredišni sto"
    else -> null
}

/** Text for a transfer target that is already taken. */
internal const val TARGET_TAKEN_TEXT = "Odredišni sto je već zauzet."

/** Dead-end text of source picking: no table in the section can be transferred. */
internal const val TRANSFER_DEAD_END_TEXT = "Nema stola koji se može prenijeti — u ovoj sekciji su prazni ili ih koristi drugi korisnik."

/** Dead-end text of target picking: no free table is left in the section. */
internal const val TRANSFER_NO_TARGET_TEXT = "Nema slobodnog stola za prenos — ostali stolovi u ovoj sekciji su zauzeti."
