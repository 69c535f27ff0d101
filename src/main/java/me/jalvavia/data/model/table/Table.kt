/*
 * Describes one table in a section as Gson reads it from JSON; sectionId links it back to its
 * Section, and every field except id, sectionId and label is nullable.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The three lock fields are separate nullables; nothing here keeps lockedAt or lockedByUserName
 * consistent with lockedByUserId.
 */
data class Table(
    @SerializedName("id") val id: Int,
    @SerializedName("sectionId") val sectionId: Int,
    @SerializedName("label") val label: String,
    @SerializedName("shape") val shape: String? = null,
    @SerializedName("capacity") val capacity: Int? = null,
    @SerializedName("positionX") val positionX: Double? = null,
    @SerializedName("positionY") val positionY: Double? = null,
    @SerializedName("width") val width: Double? = null,
    @SerializedName("height") val height: Double? = null,
    @SerializedName("color") val color: String? = null,
    @SerializedName("lockedByUserId") val lockedByUserId: Int? = null,
    @SerializedName("lockedAt") val lockedAt: String? = null,
    @SerializedName("lockedByUserName") val lockedByUserName: String? = null
) : Serializable
