package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

data class RemoveProductsResponse(
    @SerializedName("removedCount") val removedCount: Int,
)
