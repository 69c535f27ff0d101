/*
 * Gson model for category colours: an optional schema string plus a string-to-string colour map.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

data class CategoryColorsRemote(
    @SerializedName("schema") val schema: String? = null,
    @SerializedName("colors") val colors: Map<String, String>? = null
)
