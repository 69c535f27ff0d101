package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Session/me response from the sync endpoint.
 */
data class SyncSessionMe(
    @SerializedName("company") val company: SyncCompanyInfo?,
    @SerializedName("terminal") val terminal: SyncTerminalInfo?
) : Serializable
