/*
 * Address as exchanged during sync, with every part optional.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson leaves a field null when its key is absent, and Serializable allows Java object
 * serialization.
 */
data class SyncAddress(
    @SerializedName("streetAndNumber") val streetAndNumber: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("zipCode") val zipCode: String?,
    @SerializedName("country") val country: String?
) : Serializable
