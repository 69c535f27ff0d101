/*
 * Gson-mapped VAT group whose percentage stays a string; it is Serializable so a RentalArticle
 * holding it can serialize.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RentalVatGroup(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String? = null,
    @SerializedName("percentage") val percentage: String? = null
) : Serializable
