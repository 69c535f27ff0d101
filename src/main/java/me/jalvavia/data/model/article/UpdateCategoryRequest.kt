package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

data class UpdateCategoryRequest(
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: CategoryType,
)
