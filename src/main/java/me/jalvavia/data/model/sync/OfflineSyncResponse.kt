/*
 * Defines the JSON body of an offline sync response, which Gson maps key by key through the
 * SerializedName annotations into one immutable snapshot. The snapshot covers price lists,
 * products, categories, VAT groups, measure units, contacts and stock levels. It also carries
 * session, logo, fiscal, cash-deposit and ordinal state, plus users and certificate. It holds no
 * logic, and the nullable types let those parts arrive as null.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import me.jalvavia.data.model.cashdeposit.ShutoffHint

/**
 * Products sit in a map under string keys, apart from the price list objects, and the recent
 * invoice lists use Any, so Gson fills their elements with generic maps and lists.
 */
data class OfflineSyncResponse(
    @SerializedName("syncedAt")
    val syncedAt: String,

    @SerializedName("priceLists")
    val priceLists: List<SyncPriceList>,

    @SerializedName("priceListProducts")
    val priceListProducts: Map<String, List<SyncProduct>>,

    @SerializedName("categories")
    val categories: List<SyncCategory>,

    @SerializedName("vatGroups")
    val vatGroups: List<SyncVatGroup>,

    @SerializedName("measureUnits")
    val measureUnits: List<SyncMeasureUnit>,

    @SerializedName("contacts")
    val contacts: List<SyncContact>,

    @SerializedName("stockLevels")
    val stockLevels: List<SyncStockLevel>,

    @SerializedName("articleNotes")
    val articleNotes: List<SyncArticleNote> = emptyList(),

    @SerializedName("sessionMe")
    val sessionMe: SyncSessionMe?,

    @SerializedName("companyLogo")
    val companyLogo: String?,

    @SerializedName("logoUnchanged")
    val logoUnchanged: Boolean? = false,

    @SerializedName("cashDepositStatus")
    val cashDepositStatus: SyncCashDepositStatus?,

    @SerializedName("fiscalConfig")
    val fiscalConfig: SyncFiscalConfig?,

    @SerializedName("ordinalState")
    val ordinalState: SyncOrdinalState?,

    @SerializedName("fiscalDayState")
    val fiscalDayState: SyncFiscalDayState?,

    @SerializedName("shutoffHint")
    val shutoffHint: me.jalvavia.data.model.cashdeposit.ShutoffHint? = null,

    @SerializedName("recentInvoices")
    val recentInvoices: List<Any>? = null,

    @SerializedName("recentProformaInvoices")
    val recentProformaInvoices: List<Any>? = null,

    @SerializedName("users")
    val users: List<SyncUser>,

    @SerializedName("certificate")
    val certificate: SyncCertificate?
)
