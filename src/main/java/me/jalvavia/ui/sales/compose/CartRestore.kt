package me.jalvavia.ui.sales.compose

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.MeasureUnit
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.VatGroup
import me.jalvavia.data.repository.CartRepository
import me.jalvavia.util.PosBusinessDay

/**
 * The pure restore decision for a cart snapshot saved by [me.jalvavia.data.repository.CartRepository].
 * Lines are matched against the current catalog and take its live list price; a line whose product is
 * missing from the catalog is rebuilt from the article fields saved with it when those are complete,
 * and dropped otherwise.
 *
 * A snapshot with a sale submission still in flight is cleared without restoring. A snapshot saved
 * under another scope (or without one) is skipped. The saved global discount is re-applied, clamped
 * to 0..100; a non-finite value restores as 0.
 */
internal object CartRestore {

    /**
     * Why a whole snapshot did not restore; [logText] is a human-readable description.
     * [Decision.Skip.clearSaved] tells whether the snapshot is obsolete and may be cleared.
     * Wrong-scope snapshots stay in place.
     */
    enum class SkipReason(val logText: String) {
        NONE_SAVED("none saved"),
        SUBMITTED("a sale was submitted from it and did not complete"),
        OTHER_SCOPE("saved for another company, terminal or user"),
        OTHER_DAY("saved on another business day"),
        CATALOG_EMPTY("the catalog is empty"),
        NOTHING_REBUILT("none of its lines could be rebuilt"),
    }

    /** What the caller must do with a snapshot. */
    sealed interface Decision {
        /**
         * Apply [items] (in saved order, quantities untouched) and re-apply [globalDiscountPercent]
         * (clamped 0..100). [dropped] = saved lines that could not be rebuilt.
         * [rebuilt] = lines restored from the article fields saved on the line rather than the
         * live products list.
         */
        data class Restore(
            val items: List<CartItem>,
            val globalDiscountPercent: Double,
            val savedAt: LocalDateTime,
            val dropped: Int,
            val rebuilt: Int = 0,
        ) : Decision

        /** Recover nothing; start an empty cart. Wipe the obsolete snapshot only when [clearSaved]. */
        data class Skip(val reason: SkipReason, val clearSaved: Boolean) : Decision
    }

    /**
     * Decide how [cart] restores into the [products] catalog on [now]'s business day. [scope] is the
     * current session scope; a snapshot saved under a different scope, or when [scope] is null, is
     * skipped without clearing. A snapshot from another business day is skipped and cleared.
     */
    fun decide(cart: CartRepository.SavedCart?, scope: String?, now: LocalDateTime,
               products: List<Product>): Decision {
        val saved = cart ?: return Decision.Skip(SkipReason.NONE_SAVED, clearSaved = false)
        // This runs before the scope check, so an in-flight snapshot is cleared even when it
        // belongs to another scope.
        if (saved.submissionInFlight) return Decision.Skip(SkipReason.SUBMITTED, clearSaved = true)
        // A null scope never matches, even when the snapshot was also saved without a scope.
        if (scope == null || saved.scope != scope) {
            return Decision.Skip(SkipReason.OTHER_SCOPE, clearSaved = false)
        }
        val savedAt = savedAtLocal(saved.savedAtMillis)
        // The comparison uses business days, not calendar dates.
        if (PosBusinessDay.day(savedAt) != PosBusinessDay.day(now)) {
            return Decision.Skip(SkipReason.OTHER_DAY, clearSaved = true)
        }
        // This skips before any line is tried and keeps the snapshot.
        if (products.isEmpty()) return Decision.Skip(SkipReason.CATALOG_EMPTY, clearSaved = false)
        val byId = products.associateBy { it.id }
        // VAT groups and units come only from products in the current catalog. A saved article
        // whose group or unit no live product uses is rebuilt with that field null.
        val vatGroups = products.mapNotNull { it.vatGroup }.associateBy { it.id }
        val units = products.mapNotNull { it.measureUnit }.associateBy { it.id }
        // Holds the line ids already given out, so that every restored line has a unique id.
        val usedIds = HashSet<String>()
        var rebuiltFromSaved = 0
        // mapNotNull keeps the saved order. Every null line counts toward dropped.
        val items = saved.items.mapNotNull { dto ->
            val product = byId[dto.productId]
            if (product != null) {
                rebuildLine(dto, product, usedIds)
            } else {
                savedArticle(dto, vatGroups, units)?.let { article ->
                    rebuildSavedLine(dto, article, usedIds)?.also { rebuiltFromSaved++ }
                }
            }
        }
        if (items.isEmpty()) return Decision.Skip(SkipReason.NOTHING_REBUILT, clearSaved = false)
        // For example, 150 restores as 100, -5 as 0, and NaN as 0.
        val globalDiscount = saved.globalDiscountPercent
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, 100.0)
            ?: 0.0
        // For example, 5 saved lines with 3 restored gives dropped = 2.
        return Decision.Restore(items, globalDiscount, savedAt, dropped = saved.items.size - items.size,
            rebuiltFromSaved)
    }

    /** Clock-time label (HH:mm) for a restore. */
    fun timeLabel(savedAt: LocalDateTime): String =
        savedAt.format(DateTimeFormatter.ofPattern("HH:mm"))

    /** The snapshot's epoch-ms on the POS wall clock. */
    private fun savedAtLocal(millis: Long): LocalDateTime =
        Instant.ofEpochMilli(millis).atZone(PosBusinessDay.ME_ZONE).toLocalDateTime()

    private fun rebuildLine(
        dto: CartRepository.CartItemDto,
        product: Product,
        usedIds: MutableSet<String>,
    ): CartItem? {
        // If the catalog price does not parse, the line is dropped, even when it has a valid
        // modified price.
        val base = product.price.toBigDecimalOrNull() ?: return null
        // A manually changed price is kept when it is still a valid positive amount; otherwise the
        // line takes the live catalog price.
        val booked = if (dto.isPriceModified) {
            dto.unitPrice
                ?.toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 }
        } else {
            null
        }
        // For example, a modified price "0" or "abc" falls back to the catalog price.
        val unitPrice = booked ?: base
        return line(dto, product, unitPrice, base, usedIds)
    }

    /**
     * Rebuild a product from the article fields saved on the line, only when its name, a non-negative
     * price, id, VAT group and measure unit are all present and valid.
     */
    private fun savedArticle(
        dto: CartRepository.CartItemDto,
        vatGroups: Map<Int, VatGroup>,
        units: Map<Int, MeasureUnit>,
    ): Product? {
        val name = dto.productName?.takeIf { it.isNotBlank() } ?: return null
        val price = dto.productPrice ?: return null
        // A zero price is accepted here. A modified catalog-line price must be above zero.
        price.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 } ?: return null
        if (dto.productId <= 0 ||
            dto.productVatGroupId <= 0 ||
            dto.productMeasureUnitId <= 0) {
            return null
        }
        return Product(
            id = dto.productId,
            name = name,
            type = "GOOD",
            sku = dto.productSku,
            barcode = dto.productBarcode,
            price = price,
            vatGroupId = dto.productVatGroupId,
            vatGroup = vatGroups[dto.productVatGroupId],
            measureUnitId = dto.productMeasureUnitId,
            measureUnit = units[dto.productMeasureUnitId],
        )
    }

    private fun rebuildSavedLine(
        dto: CartRepository.CartItemDto,
        article: Product,
        usedIds: MutableSet<String>,
    ): CartItem? {
        val listPrice = article.price.toBigDecimalOrNull() ?: return null
        // A saved-article line always takes its saved unit price. A missing, unparseable or
        // negative one drops the line, but zero is kept.
        val unitPrice = dto.unitPrice
            ?.toBigDecimalOrNull()
            ?.takeIf { it.signum() >= 0 }
            ?: return null
        return line(dto, article, unitPrice, listPrice, usedIds)
    }

    private fun line(
        dto: CartRepository.CartItemDto,
        product: Product,
        unitPrice: BigDecimal,
        listPrice: BigDecimal,
        usedIds: MutableSet<String>,
    ): CartItem? {
        // Written as a negation so that NaN also fails. Zero, negative and infinite quantities
        // drop the line.
        if (!(dto.quantity > 0.0 && dto.quantity.isFinite())) return null
        return CartItem(
            id = (dto.id?.takeIf { it.isNotBlank() && it !in usedIds } ?: UUID.randomUUID().toString())
                .also(usedIds::add),
            product = product,
            quantity = dto.quantity,
            unitPrice = unitPrice,
            discountPercent = (dto.discountPercent?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                .coerceIn(BigDecimal.ZERO, BigDecimal(100)),
            note = dto.note.orEmpty(),
            vatGroupId = dto.vatGroupId,
            vatExemptionCode = dto.vatExemptionCode,
            isPriceModified = unitPrice.compareTo(listPrice) != 0,
            segmentIndex = dto.segmentIndex.coerceAtLeast(0),
            fromScaleLabel = dto.fromScaleLabel,
        )
    }
}
