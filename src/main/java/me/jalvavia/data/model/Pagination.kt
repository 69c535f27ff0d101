package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName

/**
 * Pagination metadata
 */
data class Pagination(
    @SerializedName("total")
    val total: Int,

    @SerializedName("perPage")
    val perPage: Int,

    @SerializedName("page")
    val currentPage: Int = 1,

    @SerializedName("totalPages")
    val lastPage: Int = 1,

    @SerializedName("from")
    val from: Int? = null,

    @SerializedName("to")
    val to: Int? = null
)
