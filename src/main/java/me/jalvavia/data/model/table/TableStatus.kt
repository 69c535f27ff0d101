/*
 * Holds one table's state as Gson maps it from JSON, with each property bound to the key named in
 * its annotation: layout geometry, lock holder, order totals and session sales. A few read-only
 * flags derive from the lock and kind fields, and Serializable lets instances pass through Java
 * serialization.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TableStatus(
    @SerializedName("id") val id: Int,
    @SerializedName("sectionId") val sectionId: Int,
    @SerializedName("label") val label: String,
    @SerializedName("shape") val shape: String? = null,
    @SerializedName("capacity") val capacity: Int? = null,
    @SerializedName("positionX") val positionX: Double? = null,
    @SerializedName("positionY") val positionY: Double? = null,
    @SerializedName("width") val width: Double? = null,
    @SerializedName("height") val height: Double? = null,
    @SerializedName("rotation") val rotation: Double = 0.0,
    @SerializedName("color") val color: String? = null,
    @SerializedName("lockedByUserId") val lockedByUserId: Int? = null,
    @SerializedName("lockedAt") val lockedAt: String? = null,
    @SerializedName("lockedByUserName") val lockedByUserName: String? = null,
    @SerializedName("orderCount") val orderCount: Int = 0,
    @SerializedName("totalAmount") val totalAmount: Double = 0.0,
    @SerializedName("firstOrderTime") val firstOrderTime: String? = null,
    @SerializedName("orderIkofs") val orderIkofs: List<String>? = null,
    @SerializedName("orders") val orders: List<KdsOrder>? = null,
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("rentalPrice") val rentalPrice: Double? = null,
    @SerializedName("gridRow") val gridRow: String? = null,
    @SerializedName("gridCol") val gridCol: Int? = null,
    @SerializedName("sessionSalesCount") val sessionSalesCount: Int = 0,
    @SerializedName("sessionSalesTotal") val sessionSalesTotal: Double = 0.0
) : Serializable {
    // A table counts as occupied only by lockedByUserId; lockedAt and lockedByUserName are not
    // checked.
    val isOccupied: Boolean get() = lockedByUserId != null
    // Exact, case-sensitive match on kind, so null or any other value gives false.
    val isDeckChair: Boolean get() = kind == "DECK_CHAIR"
    val isCanopy: Boolean get() = kind == "CANOPY"
    // Example: kind "CANOPY" gives isDeckChair false and isCanopy true, so isChair is true.
    val isChair: Boolean get() = isDeckChair || isCanopy
}
