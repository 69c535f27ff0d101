/*
 * Two contact roles that Gson reads and writes under their constant names, each with a Serbian
 * label.
 */
package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName

enum class ContactType {
    @SerializedName("CUSTOMER") CUSTOMER,
    @SerializedName("SUPPLIER") SUPPLIER;

    fun getDisplayName(): String {
        return when (this) {
            CUSTOMER -> "Kupac"
            SUPPLIER -> "Dobavljač"
        }
    }
}
