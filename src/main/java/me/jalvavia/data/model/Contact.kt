package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Contact(
    val id: Int,
    val name: String,
    @SerializedName("identificationNumber") val identificationNumber: String? = null,
    @SerializedName("identificationType") val identificationType: IdentificationType? = null,
    @SerializedName("secondaryVatNumber") val secondaryVatNumber: String? = null,
    @SerializedName("taxCardNumber") val taxCardNumber: String? = null,
    val street: String? = null,
    val city: String? = null,
    @SerializedName("postalCode") val postalCode: String? = null,
    val country: String? = null,
    val phone: String? = null,
    val email: String? = null,
    @SerializedName("secondaryEmail") val secondaryEmail: String? = null,
    @SerializedName("bankAccount") val bankAccount: String? = null,
    val notes: String? = null,
    val type: ContactType? = ContactType.CUSTOMER,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("updatedAt") val updatedAt: String? = null,
) : Serializable {
    /**
     * Blank parts are skipped and country is left out, so street "Main 1", blank city and postal
     * "1000" give "Main 1, 1000".
     */
    val displayAddress: String
        get() = listOfNotNull(street, city, postalCode)
            .filter { it.isNotBlank() }
            .joinToString(", ")

    val displayIdNumber: String
        get() {
            // No number gives an empty string even when a type is set.
            val num = identificationNumber ?: return ""
            val type = identificationType?.getDisplayName() ?: ""
            return if (type.isNotEmpty()) "$type: $num" else num
        }

    val initials: String
        get() {
            val parts = name.split(" ").take(2)
            val letters = parts.mapNotNull { it.firstOrNull()?.uppercaseChar() }
            // take(2) runs before empty parts are dropped, so "jane doe smith" gives "JD", while
            // leading or doubled spaces can leave no letters and fall back to the first character.
            return if (letters.isEmpty()) name.take(1).uppercase() else letters.joinToString("")
        }
}
