/*
 * Keeps a device-side copy of the server's offline sync data. saveHydrationData splits each
 * OfflineSyncResponse between two stores. The catalogue, contacts, fiscal state, logo, shutoff
 * hint and cache shape go to a plain SharedPreferences file, and users plus the certificate go to
 * an encrypted one. Every value is stored as a Gson JSON string, and the getters decode it again,
 * turning null or malformed JSON into an empty list or null. The synced-at string doubles as the
 * hydration flag, which gates contact edits, the cache-shape check and the data age.
 */
package me.jalvavia.data.local.offline

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.bugsnag.android.Bugsnag
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.time.Instant
import me.jalvavia.data.model.cashdeposit.ShutoffHint
import me.jalvavia.data.model.invoice.AddressSnapshot
import me.jalvavia.data.model.invoice.BusinessUnitSnapshot
import me.jalvavia.data.model.invoice.CompanySnapshot
import me.jalvavia.data.model.invoice.InvoiceSnapshot
import me.jalvavia.data.model.invoice.OperatorSnapshot
import me.jalvavia.data.model.invoice.TerminalSnapshot
import me.jalvavia.data.model.sync.OfflineSyncResponse
import me.jalvavia.data.model.sync.SyncArticleNote
import me.jalvavia.data.model.sync.SyncCashDepositStatus
import me.jalvavia.data.model.sync.SyncCategory
import me.jalvavia.data.model.sync.SyncCertificate
import me.jalvavia.data.model.sync.SyncContact
import me.jalvavia.data.model.sync.SyncFiscalConfig
import me.jalvavia.data.model.sync.SyncFiscalDayState
import me.jalvavia.data.model.sync.SyncMeasureUnit
import me.jalvavia.data.model.sync.SyncOrdinalState
import me.jalvavia.data.model.sync.SyncPriceList
import me.jalvavia.data.model.sync.SyncProduct
import me.jalvavia.data.model.sync.SyncSessionMe
import me.jalvavia.data.model.sync.SyncStockLevel
import me.jalvavia.data.model.sync.SyncUser
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.sync.StampedShutoffHint
import me.jalvavia.util.log.FileLogger

class OfflineDataStore(context: Context) {

    /**
     * Plain store for everything except users and the certificate; clearAll and saveHydrationData
     * write it with commit, while single-field edits use apply.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Opened during construction, so building this class can sleep up to 850 ms in retries and may
     * delete the encrypted prefs file before it returns.
     */
    private val securePrefs: SharedPreferences =
        openSecurePrefs(context)

    /**
     * One Gson instance serves every write and read, so field names in the sync models decide the
     * stored JSON keys.
     */
    private val gson = Gson()

    companion object {
        private const val TAG = "OfflineDataStore"
        // File name passed to getSharedPreferences; renaming it starts from an empty, unhydrated
        // cache.
        private const val PREFS_NAME = "atlas_offline_cache"
        // Also used to locate the XML file and to delete it in openSecurePrefs, so all three uses
        // must name the same file.
        private const val SECURE_PREFS_NAME = "atlas_offline_secure"

        private const val KEY_SYNCED_AT = "synced_at"
        private const val KEY_PRICE_LISTS = "price_lists"
        private const val KEY_PRICE_LIST_PRODUCTS = "price_list_products"
        private const val KEY_CATEGORIES = "categories"
        private const val KEY_ARTICLE_NOTES = "article_notes"
        private const val KEY_VAT_GROUPS = "vat_groups"
        private const val KEY_MEASURE_UNITS = "measure_units"
        private const val KEY_CONTACTS = "contacts"
        private const val KEY_STOCK_LEVELS = "stock_levels"
        private const val KEY_SESSION_ME = "session_me"
        private const val KEY_COMPANY_LOGO_HASH = "company_logo_hash"
        private const val KEY_COMPANY_LOGO = "company_logo"
        private const val KEY_CASH_DEPOSIT_STATUS = "cash_deposit_status"
        private const val KEY_FISCAL_CONFIG = "fiscal_config"
        private const val KEY_ORDINAL_STATE = "ordinal_state"
        private const val KEY_FISCAL_DAY_STATE = "fiscal_day_state"
        private const val KEY_SHUTOFF_HINT = "shutoff_hint"
        private const val KEY_SHUTOFF_HINT_SAVED_AT = "shutoff_hint_saved_at"
        // Read back with a default of 0, so a cache written before stamping never matches
        // CACHE_SHAPE.
        private const val KEY_CACHE_SHAPE = "cache_shape"
        private const val KEY_USERS = "offline_users"
        private const val KEY_CERTIFICATE = "offline_certificate"

        // Version of the cache's deserializable shape, stamped on every hydration.
        const val CACHE_SHAPE = 1
    }

    // Opens the encrypted store; retries, then rebuilds the keyset, then falls back to memory.
    private fun openSecurePrefs(context: Context): SharedPreferences {
        // Builds a fresh MasterKey on each call, so every retry and the rebuild repeat the full
        // keyset lookup.
        fun build(): SharedPreferences {
            val key = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                SECURE_PREFS_NAME,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }

        // Tiers in order: a direct open, up to three delayed retries, then deleting and recreating
        // the file, then an in-memory InMemoryPrefs so construction never throws.
        try {
            return build()
        } catch (e: Throwable) {
            FileLogger.w(TAG, "SECURE_STORE open failed (tier 1): ${e.javaClass.simpleName}: ${e.message}")
            // Retries run only when the XML file is present; with no file there is nothing to
            // recover, so it goes straight to the rebuild.
            if (secureStoreFileExists(context)) {
                // Delays add up to at most 850 ms of sleeping before the rebuild tier.
                val delays = longArrayOf(100L, 250L, 500L)
                for (attempt in delays.indices) {
                    try {
                        Thread.sleep(delays[attempt])
                    } catch (interrupted: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                    // A failed retry is dropped silently and the next delay is tried.
                    try {
                        val recovered = build()
                        // Pluralises the count, e.g. attempt 0 gives "1 retry" and attempt 2 gives
                        // "3 retries".
                        FileLogger.w(
                            TAG,
                            "SECURE_STORE_READ_RECOVERED after ${attempt + 1} retr" +
                                (if (attempt == 0) "y" else "ies") +
                                " \u2014 a needless keyset rebuild was averted",
                        )
                        reportSecureStoreDegradation("retry-recovered", null)
                        return recovered
                    } catch (_: Throwable) {
                    }
                }
            }
            FileLogger.e(
                TAG,
                "SECURE_STORE unreadable after retries (tier 1) \u2014 rebuilding keyset: " +
                    "${e.javaClass.simpleName}: ${e.message}",
                e,
            )
            reportSecureStoreDegradation("rebuild-attempt", e)
            return try {
                // Deleting the file discards the stored users and certificate, so they stay empty
                // until the next saveHydrationData.
                context.deleteSharedPreferences(SECURE_PREFS_NAME)
                val rebuilt = build()
                FileLogger.w(
                    TAG,
                    "SECURE_STORE recovered by rebuild \u2014 offline users/certificate cleared, will re-hydrate from server",
                )
                reportSecureStoreDegradation("rebuild-succeeded", null)
                rebuilt
            } catch (rebuildError: Throwable) {
                FileLogger.e(
                    TAG,
                    "SECURE_STORE rebuild failed (tier 2) \u2014 falling back to in-memory: " +
                        "${rebuildError.javaClass.simpleName}: ${rebuildError.message}",
                    rebuildError,
                )
                reportSecureStoreDegradation("in-memory-fallback", rebuildError)
                // Reached only when even a fresh file cannot be opened.
                InMemoryPrefs()
            }
        }
    }

    /**
     * Looks in the shared_prefs folder next to filesDir; any error counts as no file, which skips
     * the retry tier.
     */
    private fun secureStoreFileExists(context: Context): Boolean =
        try {
            File(context.filesDir.parentFile, "shared_prefs/$SECURE_PREFS_NAME.xml").exists()
        } catch (_: Throwable) {
            false
        }

    /**
     * Never throws. A null cause becomes a generic RuntimeException so that successful stages
     * still send an event. The callback returns true so the event is not discarded.
     */
    private fun reportSecureStoreDegradation(stage: String, cause: Throwable?) {
        try {
            Bugsnag.notify(cause ?: RuntimeException("secure store degraded")) { event ->
                event.addMetadata("secureStore", "stage", stage)
                event.addMetadata("secureStore", "prefsName", SECURE_PREFS_NAME)
                true
            }
        } catch (_: Throwable) {
        }
    }

    // Non-sensitive hydration data goes to the plain prefs; users and certificate to the secure ones.
    fun saveHydrationData(response: OfflineSyncResponse) {
        Log.i(TAG, "Saving hydration data (syncedAt=${response.syncedAt})")
        FileLogger.i(TAG, "Saving hydration data (syncedAt=${response.syncedAt})")

        // commit writes synchronously, so the plain store is on disk before the secure write and
        // the log lines below.
        prefs.edit(commit = true) {
            putString(KEY_SYNCED_AT, response.syncedAt)
            putString(KEY_PRICE_LISTS, gson.toJson(response.priceLists))
            putString(KEY_PRICE_LIST_PRODUCTS, gson.toJson(response.priceListProducts))
            putString(KEY_CATEGORIES, gson.toJson(response.categories))
            putString(KEY_ARTICLE_NOTES, gson.toJson(response.articleNotes))
            putString(KEY_VAT_GROUPS, gson.toJson(response.vatGroups))
            putString(KEY_MEASURE_UNITS, gson.toJson(response.measureUnits))
            putString(KEY_CONTACTS, gson.toJson(response.contacts))
            putString(KEY_STOCK_LEVELS, gson.toJson(response.stockLevels))
            putString(KEY_SESSION_ME, gson.toJson(response.sessionMe))

            // A true logoUnchanged keeps the stored logo. Null or false writes companyLogo, and
            // putString with null removes the key.
            if (response.logoUnchanged != true) {
                putString(KEY_COMPANY_LOGO, response.companyLogo)
            }

            putString(KEY_CASH_DEPOSIT_STATUS, gson.toJson(response.cashDepositStatus))
            putString(KEY_FISCAL_CONFIG, gson.toJson(response.fiscalConfig))
            putString(KEY_ORDINAL_STATE, gson.toJson(response.ordinalState))
            putString(KEY_FISCAL_DAY_STATE, gson.toJson(response.fiscalDayState))
            // Stored as a JSON blob so the nested hint survives the cache roundtrip.
            putString(KEY_SHUTOFF_HINT, gson.toJson(response.shutoffHint))
            // Stamp the save time so getShutoffHint() can tell when the hint was cached.
            putLong(KEY_SHUTOFF_HINT_SAVED_AT, System.currentTimeMillis())
            // Stamp the cache with the shape this build reads.
            putInt(KEY_CACHE_SHAPE, CACHE_SHAPE)
        }

        // Persist the offline certificate alongside the users it verifies.
        val previousCertificate = getCertificate()
        // Users are always overwritten, but a null certificate leaves the previously stored one in
        // place.
        securePrefs.edit(commit = true) {
            putString(KEY_USERS, gson.toJson(response.users))
            response.certificate?.let { putString(KEY_CERTIFICATE, gson.toJson(it)) }
        }

        FileLogger.i(
            TAG,
            "Hydration data saved: ${response.priceLists.size} price lists, " +
                "${response.categories.size} categories, ${response.vatGroups.size} VAT groups, " +
                "${response.contacts.size} contacts, ${response.users.size} users, " +
                "cert=${response.certificate != null}",
        )
        FileLogger.i(
            "OfflineDataStore",
            "Offline certificate: " + describeCertificateChange(previousCertificate, response.certificate),
        )
    }

    /**
     * A non-null value is what isHydrated treats as a hydrated cache.
     */
    fun getSyncedAt(): String? = prefs.getString(KEY_SYNCED_AT, null)
    /**
     * Reads KEY_COMPANY_LOGO_HASH, which saveHydrationData does not write.
     */
    fun getLogoHash(): String? = prefs.getString(KEY_COMPANY_LOGO_HASH, null)

    fun getPriceLists(): List<SyncPriceList> = parseList(prefs.getString(KEY_PRICE_LISTS, null))

    /**
     * Products grouped under a String key in a map. A missing or unparsable value yields an empty
     * map rather than an exception.
     */
    fun getPriceListProducts(): Map<String, List<SyncProduct>> {
        val json = prefs.getString(KEY_PRICE_LIST_PRODUCTS, null) ?: return emptyMap()
        return try {
            // The anonymous TypeToken keeps the generic map type, so Gson builds SyncProduct
            // values instead of raw maps.
            gson.fromJson(json, object : TypeToken<Map<String, List<SyncProduct>>>() {}.type)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse price list products", e)
            FileLogger.e(TAG, "Failed to parse price list products", e)
            emptyMap()
        }
    }

    fun getCategories(): List<SyncCategory> = parseList(prefs.getString(KEY_CATEGORIES, null))
    fun getArticleNotes(): List<SyncArticleNote> = parseList(prefs.getString(KEY_ARTICLE_NOTES, null))

    /**
     * apply updates the in-memory prefs at once and writes to disk later, unlike the committed
     * hydration save.
     */
    fun saveArticleNotes(notes: List<SyncArticleNote>) {
        prefs.edit { putString(KEY_ARTICLE_NOTES, gson.toJson(notes)) }
    }

    fun getVatGroups(): List<SyncVatGroup> = parseList(prefs.getString(KEY_VAT_GROUPS, null))
    fun getMeasureUnits(): List<SyncMeasureUnit> = parseList(prefs.getString(KEY_MEASURE_UNITS, null))
    fun getContacts(): List<SyncContact> = parseList(prefs.getString(KEY_CONTACTS, null))

    /**
     * Applies a saved contact to the cached contact list.
     *
     * No-op before hydration: returns null and leaves the cache untouched.
     */
    fun upsertContact(saved: SyncContact): ContactCacheChange? {
        // Before hydration nothing is written, so a contact saved early cannot appear in an empty
        // cache as if it had been synced.
        if (!isHydrated()) return null
        // upsertCachedContact returns the new list and the kind of change, and the whole list is
        // rewritten.
        val (next, change) = upsertCachedContact(getContacts(), saved)
        prefs.edit { putString(KEY_CONTACTS, gson.toJson(next)) }
        return change
    }

    /**
     * Removes a contact from the cached contact list.
     *
     * Returns null before hydration, [ContactCacheChange.NOT_CACHED] when the contact
     * was not in the cache, and [ContactCacheChange.REMOVED] otherwise.
     */
    fun removeContact(id: Int): ContactCacheChange? {
        if (!isHydrated()) return null
        // removeCachedContact returning null means the id was absent; the cache is then left
        // unwritten.
        val next = removeCachedContact(getContacts(), id)
            ?: return ContactCacheChange.NOT_CACHED
        prefs.edit { putString(KEY_CONTACTS, gson.toJson(next)) }
        return ContactCacheChange.REMOVED
    }

    fun getStockLevels(): List<SyncStockLevel> = parseList(prefs.getString(KEY_STOCK_LEVELS, null))
    fun getSessionMe(): SyncSessionMe? = parseObject(prefs.getString(KEY_SESSION_ME, null))
    fun getCompanyLogo(): String? = prefs.getString(KEY_COMPANY_LOGO, null)
    fun getCashDepositStatus(): SyncCashDepositStatus? = parseObject(prefs.getString(KEY_CASH_DEPOSIT_STATUS, null))
    fun getFiscalConfig(): SyncFiscalConfig? = parseObject(prefs.getString(KEY_FISCAL_CONFIG, null))
    fun getOrdinalState(): SyncOrdinalState? = parseObject(prefs.getString(KEY_ORDINAL_STATE, null))
    fun getFiscalDayState(): SyncFiscalDayState? = parseObject(prefs.getString(KEY_FISCAL_DAY_STATE, null))

    /**
     * Cached shutoff hint together with the time it was saved; null when the
     * cache carries no save stamp.
     */
    fun getShutoffHint(): StampedShutoffHint? {
        // 0 means the stamp is missing, which is the case after clearAll or for a cache saved
        // before stamping.
        val savedAt = prefs.getLong(KEY_SHUTOFF_HINT_SAVED_AT, 0L)
        if (savedAt <= 0L) return null // unstamped cache: no hint
        // The hint can be null while the stamp exists, e.g. when the server sent none.
        val hint: ShutoffHint? = parseObject(prefs.getString(KEY_SHUTOFF_HINT, null))
        return StampedShutoffHint(hint, savedAt)
    }

    /**
     * Reads the encrypted store; after a keyset rebuild or the in-memory fallback this is empty
     * until rehydration.
     */
    fun getUsers(): List<SyncUser> = parseList(securePrefs.getString(KEY_USERS, null))
    fun getCertificate(): SyncCertificate? = parseObject(securePrefs.getString(KEY_CERTIFICATE, null))

    /**
     * Depends only on synced_at, so a cache missing other keys still counts as hydrated.
     */
    fun isHydrated(): Boolean = getSyncedAt() != null

    fun getCacheShape(): Int = prefs.getInt(KEY_CACHE_SHAPE, 0)

    // Whether the hydrated cache was stamped with a shape other than the one this build reads.
    fun isCacheShapeOutdated(): Boolean = cacheShapeOutdated(isHydrated(), getCacheShape())

    /**
     * Milliseconds since the last sync. If synced_at is ISO-8601 and 90 seconds old, the result is
     * 90000. A synced_at later than the device clock gives a negative age.
     */
    fun getDataAgeMs(): Long {
        // No sync yet yields Long.MAX_VALUE, so any age threshold treats the cache as stale.
        val syncedAt = getSyncedAt() ?: return Long.MAX_VALUE
        return try {
            val instant = Instant.parse(syncedAt)
            System.currentTimeMillis() - instant.toEpochMilli()
        } catch (_: Exception) {
            // An unparsable timestamp is also treated as infinitely old.
            Long.MAX_VALUE
        }
    }

    /**
     * Clears both stores synchronously, which also resets isHydrated, the cache shape and the
     * shutoff stamp.
     */
    fun clearAll() {
        prefs.edit(commit = true) { clear() }
        securePrefs.edit(commit = true) { clear() }
        Log.i(TAG, "All offline data cleared")
        FileLogger.i(TAG, "All offline data cleared")
    }

    /**
     * Builds invoice header data from the cached session only. The two arguments fill the operator
     * fields, and without a cached session every other field is null.
     */
    fun buildInvoiceSnapshot(fallbackPac: String?, fallbackIssuerName: String?): InvoiceSnapshot {
        val me = getSessionMe()
        getFiscalConfig()
        val company = me?.company
        val terminal = me?.terminal
        // The business unit is reached through the terminal's warehouse, so a terminal without one
        // leaves both business unit fields null.
        val bu = terminal?.warehouse?.businessUnit

        return InvoiceSnapshot(
            company = CompanySnapshot(
                company?.name,
                null,
                null,
                null,
                company?.taxNumber,
                company?.vatNumber,
                company?.address?.let {
                    // Only street, city and zip are copied from the cached company address.
                    AddressSnapshot(it.streetAndNumber, it.city, it.zipCode)
                },
                company?.email,
                null,
                company?.invoiceLogoAssetId,
                company?.boldBusinessUnitName,
                company?.showSignatureLines,
                company?.compactInvoiceHeader,
                company?.compactInvoiceNote,
                company?.taxEnabled,
            ),
            operator = OperatorSnapshot(name = fallbackIssuerName, code = fallbackPac),
            businessUnit = BusinessUnitSnapshot(
                bu?.name,
                bu?.fiscalCode,
                null,
            ),
            posTerminal = TerminalSnapshot(
                code = terminal?.fiscalCode,
                label = null,
            ),
            tcrCode = terminal?.fiscalCode,
        )
    }

    // ── JSON ────────────────────────────────────────────────────────────────

    // Null or malformed JSON yields an empty list.
    private inline fun <reified T> parseList(json: String?): List<T> {
        if (json == null) return emptyList()
        return try {
            // Being reified, T survives into the TypeToken, so Gson creates real T elements
            // instead of generic maps.
            gson.fromJson(json, object : TypeToken<List<T>>() {}.type)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse list of ${T::class.java.simpleName}", e)
            FileLogger.e(TAG, "Failed to parse list of ${T::class.java.simpleName}", e)
            // A parse failure is logged and gives an empty list, so callers cannot tell corrupt
            // data from an empty cache.
            emptyList()
        }
    }

    // Null or malformed JSON yields null.
    private inline fun <reified T> parseObject(json: String?): T? {
        if (json == null) return null
        return try {
            // Uses the plain class, so this suits non-generic types only; lists go through
            // parseList.
            gson.fromJson(json, T::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse ${T::class.java.simpleName}", e)
            FileLogger.e(TAG, "Failed to parse ${T::class.java.simpleName}", e)
            null
        }
    }
}
