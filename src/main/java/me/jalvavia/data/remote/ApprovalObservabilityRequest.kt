package me.jalvavia.data.remote

/**
 * Approval-flow observability event. All fields are nullable.
 */
data class ApprovalObservabilityRequest(
    val keyState: String?,
    val connectivity: String?,
    val terminalState: String?,
    val loginSite: String?,
    val afterLogin: String?,
    val reachedSalesWhileKeyless: Boolean?,
    val isFlyTerminal: Boolean?,
    val isMainTerminal: Boolean?,
    val everApproved: Boolean?,
    val offlineModuleEnabled: Boolean?,
    val offlineHydrated: Boolean?,
    val appVersion: String?,
    val versionCode: Int?,
    val vendor: String?,
    val model: String?,
    val schemaName: String?,
    val posTerminalId: Int?,
    val deviceId: String?,
    val errorCause: String? = null
)
