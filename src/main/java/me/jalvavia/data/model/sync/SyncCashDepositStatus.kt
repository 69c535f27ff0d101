/*
 * Gson-mapped pair of a registered flag and a date kept as raw text.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SyncCashDepositStatus(
    @SerializedName("registered") val registered: Boolean,
    @SerializedName("date") val date: String
) : Serializable
