/*
 * Holds one contact record from sync JSON; each property maps via @SerializedName to a same-named
 * key, and Serializable lets instances travel as serialized Java objects.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Kotlin callers must pass id and name; every other field defaults to null, and address is a
 * nested SyncAddress object beside flat city, country and postalCode strings.
 */
data class SyncContact(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("identificationNumber")
    val identificationNumber: String? = null,
    @SerializedName("identificationType")
    val identificationType: String? = null,
    @SerializedName("address")
    val address: SyncAddress? = null,
    @SerializedName("city")
    val city: String? = null,
    @SerializedName("country")
    val country: String? = null,
    @SerializedName("postalCode")
    val postalCode: String? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("secondaryEmail")
    val secondaryEmail: String? = null,
    @SerializedName("secondaryVatNumber")
    val secondaryVatNumber: String? = null,
    @SerializedName("taxCardNumber")
    val taxCardNumber: String? = null,
    @SerializedName("phone")
    val phone: String? = null,
) : Serializable
