package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import me.jalvavia.data.model.auth.NavigationSettings

/**
 * A user who may sign in on this terminal, cached for offline PIN sign-in. pinHash is the bcrypt
 * hash of the PIN.
 */
data class SyncUser(
    @SerializedName("id") val id: Int,
    @SerializedName("firstName") val firstName: String?,
    @SerializedName("lastName") val lastName: String?,
    @SerializedName("fiscalCode") val fiscalCode: String?,
    @SerializedName("permissionGroupId") val permissionGroupId: Int,
    @SerializedName("scopes") val scopes: List<String>,
    @SerializedName("navigationSettings") val navigationSettings: NavigationSettings? = null,
    @SerializedName("pinHash") val pinHash: String
) : Serializable
