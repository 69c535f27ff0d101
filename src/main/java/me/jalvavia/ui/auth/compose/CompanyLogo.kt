package me.jalvavia.ui.auth.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.min

import me.jalvavia.data.model.auth.Company

import okhttp3.HttpUrl

/**
 * Company logo tile. Starts from the logo cached for the company id; when nothing is cached the
 * logo is loaded at the rendered size (40dp in px). While no logo is available the tile shows the
 * company's initials instead.
 */

@Composable
fun CompanyLogoTile(company: Company, modifier: Modifier = Modifier) {
    val targetPx = with(LocalDensity.current) { 40.dp.roundToPx() }
    val initial = CompanyLogoLoader.cached(company.id)
    // The load runs only while the value is null; a change of id or logoUrl restarts it.
    val logo by produceState(initial, company.id, company.logoUrl) {
        value = initial
        if (value == null) value = CompanyLogoLoader.load(company, targetPx)
    }
    SignInTile(modifier = modifier) {
        // The local copy lets the delegated state smart-cast to non-null.
        val bmp = logo
        if (bmp != null) {
            // Fill solid white behind the image first: `ContentScale.Fit` leaves letterbox bars
            // around logos whose aspect ratio differs from the tile, and those should read as
            // part of the logo rather than show the tile tint.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    bitmap = bmp, contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(3.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        } else {
            Text(
                text = companyInitials(companyDisplayName(company)),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// ---- pure, unit-testable logo helpers (no Android types) ----

/**
 * Resolve a company logo path against the API base. Returns the absolute URL only when it is
 * SAME-origin with [apiBase] (scheme+host+port) — a cross-origin logo must not be fetched.
 * Null/blank/unparseable/cross-origin → null (caller falls back to initials).
 */
fun resolveCompanyLogoUrl(apiBase: HttpUrl, logoUrl: String?): HttpUrl? {
    val raw = logoUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val resolved = apiBase.resolve(raw) ?: return null
    // The logo must match the API's scheme, host and port. An absolute or protocol-relative
    // logoUrl resolves to its own origin and is dropped here. HttpUrl.port gives the scheme
    // default when none is written, so an explicit default port still matches.
    return resolved.takeIf { it.scheme == apiBase.scheme && it.host == apiBase.host && it.port == apiBase.port }
}

/**
 * Map an HTTP [code] to a [CompanyLogoOutcome]. Pure (no Android I/O), so the mapping can be
 * tested on the JVM.
 */
fun companyLogoOutcome(code: Int): CompanyLogoOutcome = when (code) {
    // Only 200 counts as image bytes; other 2xx codes fall through to RETRY_LATER.
    200 -> CompanyLogoOutcome.IMAGE
    // Empty-body 2xx (204), refusal (403), not-found (404), and gone (410) are authoritative
    // "renderable logo absent"; anything else retries later rather than permanently blanking
    // the logo.
    204, 410, 403, 404 -> CompanyLogoOutcome.NONE
    else -> CompanyLogoOutcome.RETRY_LATER
}

/**
 * Power-of-two `inSampleSize` that subsamples the decode toward [targetPx] WITHOUT going below
 * it (memory-bounding the bitmap, never upscaling a small logo). 1 if either dimension is unknown
 * or the target is non-positive.
 */
fun companyLogoSampleSize(width: Int, height: Int, targetPx: Int): Int {
    // Without this guard a zero target would never end the loop, since every quotient is at least
    // 0 until s overflows.
    if (width <= 0 || height <= 0 || targetPx <= 0) return 1
    var s = 1
    // Halve while the next step still keeps the shorter side at or above targetPx. Example:
    // 400x300 at target 80 gives 300/2=150, so s=2; 300/4=75 stops, so s stays 2.
    while (min(width, height) / (s * 2) >= targetPx) s *= 2
    return s
}
