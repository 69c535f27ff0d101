/*
 * Gson and Serializable flags for navigation areas, where an omitted key reads as false, so an
 * access object lacking admin blocks every admin page.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class NavigationAccess(
    @SerializedName("admin")
    val admin: Boolean = false,
    @SerializedName("tables")
    val tables: Boolean = false,
    @SerializedName("sales")
    val sales: Boolean = false,
    @SerializedName("lezaljke")
    val lezaljke: Boolean = false
) : Serializable
