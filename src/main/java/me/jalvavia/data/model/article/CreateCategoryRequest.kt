/*
 * Carries a new category's name and type as a Gson-mapped JSON body.
 */
package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

data class CreateCategoryRequest(
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: CategoryType,
)
