/*
 * Holds a terminal record read from and written to JSON with Gson, where each SerializedName key
 * names the JSON field. Nested classes carry the warehouse with its business unit, and the UI
 * settings with their invoice options. Because every constructor parameter has a default, Kotlin
 * emits a no-argument constructor, so fields absent from the JSON keep these defaults.
 */
package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName

/**
 * isActive falls back to false, but the three role flags are nullable Booleans, so a missing key
 * stays null rather than false.
 */
data class Terminal(
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("fiscalCode")
    var fiscalCode: String? = null,

    @SerializedName("interfaceType")
    var interfaceType: String? = null,

    @SerializedName("platformType")
    var platformType: String? = null,

    @SerializedName("validUntil")
    var validUntil: String? = null,

    @SerializedName("warehouse")
    var warehouse: Warehouse? = null,

    @SerializedName("isActive")
    var isActive: Boolean = false,

    @SerializedName("inactiveReason")
    var inactiveReason: String? = null,

    @SerializedName("uiSettings")
    var uiSettings: UiSettings? = null,

    @SerializedName("modules")
    var modules: Map<String, Boolean>? = null,

    @SerializedName("isMainTerminal")
    var isMainTerminal: Boolean? = null,

    @SerializedName("isFlyTerminal")
    var isFlyTerminal: Boolean? = null,

    @SerializedName("isKitchenTerminal")
    var isKitchenTerminal: Boolean? = null
) {

    data class Warehouse(
        @SerializedName("id")
        var id: Int = 0,

        @SerializedName("name")
        var name: String? = null,

        @SerializedName("businessUnit")
        var businessUnit: BusinessUnit? = null
    )

    data class BusinessUnit(
        @SerializedName("id")
        var id: Int = 0,

        @SerializedName("name")
        var name: String? = null
    )

    /**
     * articlesGridColumns is 0 when the key is absent, so readers must treat 0 as unset.
     */
    data class UiSettings(
        @SerializedName("articlesGridColumns")
        var articlesGridColumns: Int = 0,

        @SerializedName("returnToDefaultPriceListAfterSale")
        var returnToDefaultPriceListAfterSale: Boolean = false,

        @SerializedName("invoice")
        var invoice: Invoice? = null
    ) {
        data class Invoice(
            @SerializedName("hideLogoOnCompact")
            var hideLogoOnCompact: Boolean = false
        )
    }

    /**
     * Is true only when the TBL entry equals true; a null map, a missing key or false all give
     * false.
     */
    fun hasTbl(): Boolean = modules?.get("TBL") == true
}
