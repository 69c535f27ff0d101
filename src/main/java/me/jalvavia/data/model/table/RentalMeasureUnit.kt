/*
 * Gson-mapped measure unit; it is Serializable because a RentalArticle holds one and must
 * serialize as a whole.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RentalMeasureUnit(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String? = null
) : Serializable
