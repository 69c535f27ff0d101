/*
 * Nullable Gson model grouping an access object, three string targets and admin-page flags; Java
 * serialization also needs the nested values to be Serializable.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class NavigationSettings(
    @SerializedName("access") val access: NavigationAccess? = null,
    @SerializedName("afterLogin") val afterLogin: String? = null,
    @SerializedName("afterOrder") val afterOrder: String? = null,
    @SerializedName("afterReturnFromSales") val afterReturnFromSales: String? = null,
    @SerializedName("adminPages") val adminPages: NavigationAdminPages? = null
) : Serializable
