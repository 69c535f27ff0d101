/*
 * Pairs an ordinal with a date, the date kept as an unparsed string.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SyncFiscalDayState(
    @SerializedName("ordinal")
    val ordinal: Int,
    @SerializedName("date")
    val date: String,
) : Serializable
