/*
 * Note attached to an article in sync data.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The note may belong to a category, and categoryId stays null when none is given.
 */
data class SyncArticleNote(
    @SerializedName("id") val id: Int,
    @SerializedName("text") val text: String,
    @SerializedName("categoryId") val categoryId: Int? = null
) : Serializable
