package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A null parentId means the category has no parent.
 */
data class Category(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("parentId")
    val parentId: Int?
) : Serializable
