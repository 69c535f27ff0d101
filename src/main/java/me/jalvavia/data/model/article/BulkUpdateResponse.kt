package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

data class BulkUpdateResponse(
    @SerializedName("updatedCount") val updatedCount: Int,
)
