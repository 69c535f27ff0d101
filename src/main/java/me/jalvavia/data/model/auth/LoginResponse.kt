/*
 * Gson model of a login reply whose preAppSession holds a nested reply of the same type, and whose
 * navigationSettings decide page access: when it is null, isAdminPageAllowed and isSalesAllowed
 * allow every page.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName
import me.jalvavia.data.model.User

data class LoginResponse(
    @SerializedName("accessToken")
    val accessToken: String,
    @SerializedName("schemaName")
    val schemaName: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("user")
    val user: User? = null,
    @SerializedName("scopes")
    val scopes: List<String>? = null,
    @SerializedName("permissionGroupId")
    val permissionGroupId: Int = 0,
    @SerializedName("canSkipPin")
    val canSkipPin: Boolean? = null,
    @SerializedName("preAppSession")
    val preAppSession: LoginResponse? = null,
    @SerializedName("navigationSettings")
    val navigationSettings: NavigationSettings? = null
)
