package me.jalvavia.data.sync.fiscal

import android.util.Base64
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import me.jalvavia.util.log.FileLogger
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Collections

/**
 * Fiscal signing helpers:
 *   1. IKOF  = MD5(ISSUER|DATETIME|INVOICE_NUM|BU|TCR|SOFT|TOTAL_AMOUNT) as uppercase hex
 *   2. signed IKOF = SHA256withRSA(IKOF) as uppercase hex, 512 chars
 */
object FiscalCrypto {

    private const val TAG = "FiscalCrypto"

    /** A total in the canonical form — "-?\d+\.\d{2}", the XML's TotPrice text. */
    private val SIGNED_TOTAL = Regex("-?\\d+\\.\\d{2}")

    /**
     * The whole string must match. "12.50" and "-3.00" pass, while "12.5", "12,50" and "12" fail.
     */
    internal fun isSignedTotalText(total: String): Boolean = SIGNED_TOTAL.matches(total)

    /**
     * Logs and reports a total that is not in the canonical form; an IKOF built
     * over it will not verify.
     */
    private fun reportMalformedTotal(total: String, invoiceNumber: String) {
        // This finds the last separator, dot or comma. For example, "12,5" gives comma=true
        // decimals=1. Only this shape is logged and reported, never the amount itself.
        val dot = total.lastIndexOf('.').coerceAtLeast(total.lastIndexOf(','))
        val shape = "comma=${total.contains(',')} decimals=${if (dot >= 0) total.length - dot - 1 else 0}"
        FileLogger.e(
            TAG,
            "IKOF_TOTAL_MALFORMED inv=$invoiceNumber — the IKOF total is not the XML's " +
                "TotPrice text ($shape); the IIC will not verify",
        )
        // A failure while reporting is swallowed, so it never stops IKOF generation.
        runCatching {
            Bugsnag.notify(RuntimeException("IKOF built over a malformed total")) { event ->
                event.severity = Severity.ERROR
                event.addMetadata("fiscal", "invoiceNumber", invoiceNumber)
                event.addMetadata("fiscal", "totalShape", shape)
                // Returning true lets the event be sent.
                true
            }
        }
    }

    /**
     * Generates IKOF string (MD5 uppercase hex) from invoice fields:
     * ISSUER_TIN|ISSUE_DATE|INVOICE_NUM|BUSINESS_UNIT|TCR|SOFTWARE|TOTAL_AMOUNT
     */
    fun generateIKOF(
        issuerTIN: String,
        issueDatetime: String,
        invoiceNumber: String,
        businessUnitCode: String,
        tcrCode: String,
        softCode: String,
        totalAmount: String,
    ): String {
        // A malformed total is only reported. The IKOF is still built over the text exactly as
        // given.
        if (!isSignedTotalText(totalAmount)) {
            reportMalformedTotal(totalAmount, invoiceNumber)
        }
        val ikofSource = "$issuerTIN|$issueDatetime|$invoiceNumber|$businessUnitCode|$tcrCode|$softCode|$totalAmount"
        val bytes = MessageDigest.getInstance("MD5").digest(ikofSource.toByteArray(Charsets.UTF_8))
        // MD5 yields 16 bytes, which makes 32 uppercase hex chars. %02X prints negative bytes as
        // their two-digit unsigned form.
        return bytes.joinToString("") { "%02X".format(it) }
    }

    /**
     * Signs IKOF with the certificate private key.
     * Returns the signature as uppercase hex, exactly 512 chars.
     */
    fun signIKOF(ikof: String, privateKey: PrivateKey): String {
        val sig = Signature.getInstance("SHA256withRSA")
        sig.initSign(privateKey)
        sig.update(ikof.toByteArray(Charsets.UTF_8))
        // A 2048-bit RSA key gives 256 bytes here, which is already 512 hex chars. Other key sizes
        // are padded or cut to that length.
        val signature = sig.sign()
        // Pad with leading zeros and cut to exactly 512 chars.
        return signature.joinToString("") { "%02X".format(it) }.padStart(512, '0').take(512)
    }

    /**
     * Extracts private key + X509 certificate from a PKCS#12 (.pfx) file.
     */
    fun extractFromPfx(pfxBytes: ByteArray, password: String): Pair<PrivateKey, X509Certificate> {
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(ByteArrayInputStream(pfxBytes), password.toCharArray())

        // Aliases can include trust-only certificate entries as well as key entries.
        val aliases = Collections.list(keyStore.aliases())
        if (aliases.isEmpty()) throw IllegalStateException("No entries found in PKCS#12 file")
        // Prefer the key entry; skip trust-only entries rather than failing.
        val keyAlias = aliases.firstOrNull { keyStore.isKeyEntry(it) }
            ?: throw IllegalStateException("No private key found in PKCS#12 file (only trust entries)")

        // The store password is also used to unlock the key entry.
        val privateKey = keyStore.getKey(keyAlias, password.toCharArray()) as? PrivateKey
            ?: throw IllegalStateException("Key entry $keyAlias has no retrievable private key")
        val cert = keyStore.getCertificate(keyAlias) as? X509Certificate
            ?: throw IllegalStateException("No certificate found for key entry $keyAlias")

        return privateKey to cert
    }

    /** Returns base64-encoded DER certificate for XML signature block. */
    fun getCertificateBase64(cert: X509Certificate): String =
        Base64.encodeToString(cert.encoded, Base64.NO_WRAP)
}
