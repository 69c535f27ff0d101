package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName

/**
 * Error body of a failed call: `{"message": ..., "code": "SOME_CODE"}`. Either may be absent.
 */
data class ApiError(
    @SerializedName("message") val message: String? = null,
    @SerializedName("code") val code: String? = null
)
