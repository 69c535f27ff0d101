/*
 * Works out which order lines are prepared and waiting to be served, and which of a table's orders
 * belong to the current operator. A line passes only if it is a prep line, its prepStatus is DONE,
 * it is not yet served and it has a non-blank lineId. readyLineIds handles ordinary orders and
 * counterReadyLineIds handles counter orders. Voided orders give results from neither. Ownership
 * is decided by the normalized waiter name first, then by the user id that locked the table.
 */
package me.jalvavia.data.model.table

const val KDS_PREP_STATUS_DONE = "DONE"

fun kdsOrderBelongsToOperator(
    orderWaiterName: String?,
    tableLockedByUserId: Int?,
    operatorName: String?,
    operatorUserId: Int?,
): Boolean {
    val currentName = normalizeOperatorName(operatorName)
    val currentUserId = operatorUserId?.takeIf { it > 0 }
    // With no usable operator name and no positive user id, every order counts as owned.
    if (currentName == null && currentUserId == null) return true
    val orderName = normalizeOperatorName(orderWaiterName)
    // A named order needs a matching operator name even if user ids would match; for example, "
    // Ana  Lee" and "ana lee" both normalize to "ana lee".
    if (orderName != null) {
        return currentName != null && orderName == currentName
    }
    if (tableLockedByUserId != null && currentUserId != null) {
        return tableLockedByUserId == currentUserId
    }
    // Unnamed orders with no table lock or no operator id are treated as owned.
    return true
}

private fun normalizeOperatorName(name: String?): String? {
    val normalized = name?.trim()
        ?.replace(Regex("\\s+"), " ")
        ?.lowercase()
        .orEmpty()
    // Null, empty or whitespace-only input gives null, which means "no name" to the caller.
    return normalized.takeIf { it.isNotEmpty() }
}

fun KdsOrderLine.stationKey(): String =
    printStationKey?.takeIf { it.isNotBlank() } ?: when (categoryType) {
        "FOOD" -> "kitchen"
        "DRINKS" -> "bar"
        else -> "other"
    }

/**
 * A line with a print station key is always a prep line; otherwise only categoryType "OTHER" is
 * left out, so a null category still counts.
 */
fun KdsOrderLine.isPrepLine(): Boolean =
    !printStationKey.isNullOrBlank() || categoryType != "OTHER"

fun KdsOrderLine.station(): KdsStation {
    val key = stationKey()
    return when {
        // A DRINKS line whose printStationKey names another station still maps to DRINK.
        key == "bar" || categoryType == "DRINKS" -> KdsStation.DRINK
        else -> KdsStation.MEAL
    }
}

/** An order with a daily order number that is not voided. */
fun KdsOrder.isCounterOrder(): Boolean =
    dailyOrderNumber != null && voided != true

/** Done, unserved prep line IDs of orders that are not voided, cleared or counter orders. */
fun KdsOrder.readyLineIds(): List<String> {
    if (voided == true || kdsCleared == true || isCounterOrder()) return emptyList()
    return doneUnservedPrepLineIds()
}

/** Done, unserved prep line IDs of counter orders that are not cleared. */
fun KdsOrder.counterReadyLineIds(): List<String> {
    if (!isCounterOrder() || kdsCleared == true) return emptyList()
    return doneUnservedPrepLineIds()
}

private fun KdsOrder.doneUnservedPrepLineIds(): List<String> =
    (lines ?: emptyList())
        .filter {
            // The blank check means mapNotNull never drops a line that passed, so every returned
            // ID is non-blank.
            it.isPrepLine() &&
                it.prepStatus == KDS_PREP_STATUS_DONE &&
                it.served != true &&
                !it.lineId.isNullOrBlank()
        }
        .mapNotNull { it.lineId }

fun TableStatus.readyLineIds(): List<String> =
    (orders ?: emptyList()).flatMap { it.readyLineIds() }

fun KdsOrder.donePrepLineIds(): List<String> =
    (lines ?: emptyList())
        .filter {
            it.isPrepLine() &&
                it.prepStatus == KDS_PREP_STATUS_DONE &&
                !it.lineId.isNullOrBlank()
        }
        .mapNotNull { it.lineId }

fun KdsOrder.servedPrepLineIds(): List<String> =
    (lines ?: emptyList())
        .filter {
            it.isPrepLine() &&
                it.prepStatus == KDS_PREP_STATUS_DONE &&
                it.served == true &&
                !it.lineId.isNullOrBlank()
        }
        .mapNotNull { it.lineId }

/** Ready line IDs of the table's orders that belong to the given operator. */
fun TableStatus.readyLineIdsOwnedBy(
    operatorName: String?,
    operatorUserId: Int?,
): List<String> =
    (orders ?: emptyList())
        .filter {
            kdsOrderBelongsToOperator(
                orderWaiterName = it.waiterName,
                tableLockedByUserId = lockedByUserId,
                operatorName = operatorName,
                operatorUserId = operatorUserId,
            )
        }
        .flatMap { it.readyLineIds() }
