package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The signed-in user of a session. fiscalCode is the operator code put on fiscal receipts.
 */
data class User(
    @SerializedName("id") val id: Int,
    @SerializedName("firstName") val firstName: String,
    @SerializedName("lastName") val lastName: String,
    @SerializedName("email") val email: String,
    @SerializedName("fiscalCode") val fiscalCode: String?,
    @SerializedName("role") val role: Int,
    @SerializedName("permissionGroupId") val permissionGroupId: Int,
    @SerializedName("scopes") val scopes: List<String>?
) : Serializable {
    /** First and last name, blank parts left out. */
    val fullName: String
        get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
}
