/*
 * Describes a measure unit by numeric id, display name and code, each mapped to a same-named JSON
 * key.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SyncMeasureUnit(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("code")
    val code: String,
) : Serializable
