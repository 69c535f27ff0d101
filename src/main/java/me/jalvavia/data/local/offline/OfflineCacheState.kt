package me.jalvavia.data.local.offline

import me.jalvavia.data.model.sync.SyncCertificate

/** A hydrated cache stamped with another shape (0 = stamped by no build) than [OfflineDataStore.CACHE_SHAPE]. */
fun cacheShapeOutdated(hydrated: Boolean, shape: Int): Boolean = hydrated && shape != OfflineDataStore.CACHE_SHAPE

/** Log text for the certificate a hydration leaves stored; the secret parts are never named. */
fun describeCertificateChange(previous: SyncCertificate?, received: SyncCertificate?): String = when {
    received == null && previous == null -> "none stored, none received"
    received == null -> "none received, kept the stored one (valid until ${previous?.validUntil})"
    previous == null -> "stored (valid until ${received.validUntil})"
    previous == received -> "unchanged (valid until ${received.validUntil})"
    else -> "replaced (valid until ${previous.validUntil} -> ${received.validUntil})"
}
