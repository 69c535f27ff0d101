/*
 * Gson model of an update-check reply: a flag, the current version and an optional PendingUpdate.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Both currentVersion and update are nullable and have no defaults.
 */
data class CheckUpdateResponse(
    @SerializedName("hasUpdate")       val hasUpdate:       Boolean,
    @SerializedName("currentVersion")  val currentVersion:  String?,
    @SerializedName("update")          val update:          PendingUpdate?
)
