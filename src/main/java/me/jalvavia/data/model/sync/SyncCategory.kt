/*
 * Gson-mapped category record from sync data, where only id and name are non-nullable and parentId
 * can point to another category.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field after name defaults to null, so code that builds a SyncCategory directly can pass
 * just id and name.
 */
data class SyncCategory(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String? = null,
    @SerializedName("parentId") val parentId: Int? = null,
    @SerializedName("color") val color: String? = null,
    @SerializedName("displayOrder") val displayOrder: Int? = null,
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("autoIcon") val autoIcon: String? = null
) : Serializable
