package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Both abbreviation and code may be null, so callers must handle absence.
 */
data class MeasureUnit(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("abbreviation") val abbreviation: String?,
    @SerializedName("code") val code: String? = null
) : Serializable {
    /** The short form shown beside the name: the abbreviation, else the code, else the name. */
    val displaySymbol: String
        get() = abbreviation ?: code ?: name
}
