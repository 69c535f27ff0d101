/*
 * Gson-mapped category with an optional parent id for nesting, a CategoryType, and optional
 * ordering, icon and product count fields; it is Serializable so it can be passed along as one
 * object.
 */
package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import me.jalvavia.data.model.article.CategoryType

data class Category(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("parentId")
    val parentId: Int? = null,
    @SerializedName("type")
    val type: CategoryType,
    @SerializedName("displayOrder")
    val displayOrder: Int? = null,
    @SerializedName("icon")
    val icon: String? = null,
    @SerializedName("autoIcon")
    val autoIcon: String? = null,
    @SerializedName("productCount")
    val productCount: Int? = null
) : Serializable
