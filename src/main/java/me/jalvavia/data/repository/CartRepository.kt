package me.jalvavia.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.jalvavia.data.model.CartItem

/**
 * Repository for persisting and restoring cart state.
 * Uses SharedPreferences with JSON serialization for cart items.
 */
class CartRepository(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val TAG = "CartRepository"
        private const val PREFS_NAME = "atlas_cart_prefs"
        private const val KEY_CART_ITEMS = "cart_items"
        private const val KEY_GLOBAL_DISCOUNT_EXACT = "global_discount_exact"
        private const val KEY_GLOBAL_DISCOUNT = "global_discount"
        private const val KEY_CART_SCOPE = "cart_scope"
        private const val KEY_CART_TIMESTAMP = "cart_timestamp"
        /**
         * Set once a receipt from the saved cart has been handed over for submission, and cleared only
         * together with the cart itself. A saved cart that still carries this mark was mid-submission
         * when the app died, so its outcome is unknown.
         */
        private const val KEY_SUBMISSION_IN_FLIGHT = "submission_in_flight"
    }

    /**
     * Data class for serializable cart item.
     */
    data class CartItemDto(
        val id: String? = null,
        val productId: Int,
        val productName: String,
        val productSku: String?,
        val productBarcode: String?,
        val productPrice: String,
        val productVatGroupId: Int,
        val productMeasureUnitId: Int,
        val quantity: Double,
        val unitPrice: String,
        val discountPercent: String,
        val note: String,
        val vatGroupId: Int?,
        val vatExemptionCode: String?,
        val isPriceModified: Boolean = false,
        val segmentIndex: Int = 0,
        val fromScaleLabel: Boolean = false
    )

    /**
     * A saved cart read back from storage, plus whether it was mid-submission when the app died
     * ([submissionInFlight]).
     */
    data class SavedCart(
        val items: List<CartItemDto>,
        val globalDiscountPercent: Double,
        /** When it was saved, millis since the epoch. */
        val savedAtMillis: Long,
        /** The scope the cart was saved for, if any. */
        val scope: String?,
        /** True when a receipt from this cart was already on its way to the server when the app died. */
        val submissionInFlight: Boolean
    )

    fun saveCart(
        cartItems: List<CartItem>,
        globalDiscountPercent: Double,
        scope: String?
    ) {
        /**
         * On failure the error is only logged. Nothing is applied, so the previously saved cart
         * stays as it was.
         */
        try {
            val itemDtos = cartItems.map { item ->
                CartItemDto(
                    id = item.id,
                    productId = item.product.id,
                    productName = item.product.name,
                    productSku = item.product.sku,
                    productBarcode = item.product.barcode,
                    productPrice = item.product.price,
                    productVatGroupId = item.product.vatGroupId,
                    productMeasureUnitId = item.product.measureUnitId,
                    quantity = item.quantity,
                    unitPrice = item.unitPrice.toPlainString(),
                    discountPercent = item.discountPercent.toPlainString(),
                    note = item.note,
                    vatGroupId = item.vatGroupId,
                    vatExemptionCode = item.vatExemptionCode,
                    isPriceModified = item.isPriceModified,
                    segmentIndex = item.segmentIndex,
                    fromScaleLabel = item.fromScaleLabel
                )
            }

            val json = gson.toJson(itemDtos)

            val editor = prefs.edit()
                .putString(KEY_CART_ITEMS, json)
                .putString(KEY_GLOBAL_DISCOUNT_EXACT, globalDiscountPercent.toString())
                .remove(KEY_GLOBAL_DISCOUNT) // Remove legacy key
                .putLong(KEY_CART_TIMESTAMP, System.currentTimeMillis())

            // Removing the scope when it is null keeps an older cart's scope from being read back
            // with this cart.
            if (scope != null) editor.putString(KEY_CART_SCOPE, scope) else editor.remove(KEY_CART_SCOPE)

            // apply() returns before the write reaches disk, so a disk failure is neither reported
            // nor caught here. The submission mark uses commit() for that reason.
            editor.apply()
            Log.d(TAG, "Cart saved: ${cartItems.size} items, $globalDiscountPercent% discount")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save cart", e)
        }
    }

    /** The saved cart, or null if there is none or it could not be read back. */
    fun readSaved(): SavedCart? = try {
        val timestamp = prefs.getLong(KEY_CART_TIMESTAMP, 0L)
        val json = prefs.getString(KEY_CART_ITEMS, null)
        // A zero timestamp means no cart was ever saved or it was cleared. Both the timestamp and
        // a non-empty item list are required before anything is restored.
        if (timestamp == 0L || json.isNullOrEmpty()) {
            null
        } else {
            val listType = object : TypeToken<List<CartItemDto>>() {}.type
            // Gson yields null for a JSON literal "null". In that case readSaved returns null
            // without clearing the entry.
            val itemDtos = gson.fromJson<List<CartItemDto>>(json, listType) ?: return null
            // An empty item list is treated the same as having no saved cart.
            if (itemDtos.isEmpty()) {
                null
            } else {
                SavedCart(
                    items = itemDtos,
                    globalDiscountPercent = prefs.getString(KEY_GLOBAL_DISCOUNT_EXACT, null)
                        ?.toDoubleOrNull() ?: 0.0,
                    savedAtMillis = timestamp,
                    scope = prefs.getString(KEY_CART_SCOPE, null),
                    submissionInFlight = prefs.getBoolean(KEY_SUBMISSION_IN_FLIGHT, false)
                )
            }
        }
    } catch (e: Exception) {
        // A truncated or malformed entry must not be restored a second time.
        Log.e(TAG, "Failed to read the saved cart — clearing it", e)
        clearCart()
        null
    }

    /**
     * Mark this cart's receipt as handed over for submission.
     *
     * commit(), not apply(), so the result tells whether the mark was written; if it was not, the
     * saved cart is dropped instead.
     */
    fun markSubmissionInFlight() {
        val set = try {
            // commit() returns false when the write fails, and that false triggers the drop below.
            prefs.edit().putBoolean(KEY_SUBMISSION_IN_FLIGHT, true).commit()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to mark the cart as in submission", e)
            false
        }
        if (!set) {
            // Without the mark the cart could be restored later, so drop it entirely.
            Log.w(TAG, "In-submission mark not written — dropping the saved cart so it cannot come back")
            try {
                // clear() wipes every key in this preferences file, so the items, discount, scope
                // and timestamp all go along with the mark.
                prefs.edit().clear().commit()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to drop the saved cart", e)
            }
        }
    }

    /**
     * Whether the saved cart carries the in-submission mark. Fails closed — an unreadable mark is read
     * as "yes".
     */
    fun isSubmissionInFlight(): Boolean = try {
        prefs.getBoolean(KEY_SUBMISSION_IN_FLIGHT, false)
    } catch (e: Exception) {
        Log.e(TAG, "Failed to read the in-submission mark — treating the cart as submitted", e)
        true
    }

    fun clearCart() {
        prefs.edit()
            .remove(KEY_CART_ITEMS)
            .remove(KEY_GLOBAL_DISCOUNT)
            .remove(KEY_GLOBAL_DISCOUNT_EXACT)
            .remove(KEY_CART_TIMESTAMP)
            .remove(KEY_CART_SCOPE)
            .remove(KEY_SUBMISSION_IN_FLIGHT)
            // commit(): the removal is written synchronously.
            .commit()
        Log.d(TAG, "Cart cleared")
    }
}
