/*
 * Keeps OkHttp cookies across app restarts by storing each one as a pipe-separated string inside a
 * single string set in private SharedPreferences. OkHttp calls saveFromResponse to merge incoming
 * cookies into that set, and loadForRequest to read back the cookies that match a URL.
 * loadForRequest also prunes expired or unparseable entries and reports them to Bugsnag. Each
 * operation loads the whole set, edits a copy and writes the set back, so encodeCookie and
 * decodeCookie must agree on the eight-field layout. Values are stored as Base64 behind a "b64:"
 * marker, and unmarked values from older entries can still be read.
 */
package me.jalvavia.data.remote

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Holds no in-memory cache: the preferences entry is read again on every call, so it is the only
 * copy of the cookies.
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        PREF_NAME,
        Context.MODE_PRIVATE
    )

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Works on a copy because the set returned by getStringSet must not be modified in place,
        // and the edited copy is written back whole.
        val cookieStrings = loadCookieStrings().toMutableSet()
        cookies.forEach { cookie ->
            // Remove existing cookie with same name/domain/path
            cookieStrings.removeAll { cookieString ->
                val existingCookie = decodeCookie(cookieString)
                // Replacement matches on name, domain and path, so a cookie with the same name but
                // a different path is kept alongside the stored one.
                existingCookie != null && 
                existingCookie.name == cookie.name && 
                existingCookie.domain == cookie.domain &&
                existingCookie.path == cookie.path
            }
            // Add new cookie
            cookieStrings.add(encodeCookie(cookie))
        }
        // One write covers the whole batch. A cookie that arrives already expired, such as one a
        // server sends to delete itself, still replaces the stored entry, and the next
        // loadForRequest then drops it.
        saveCookieStrings(cookieStrings)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val validCookies = mutableListOf<Cookie>()
        // Copied so that pruned entries can be removed after the loop below has finished
        // iterating, and the result saved.
        val cookieStrings = loadCookieStrings().toMutableSet()
        val expiredCookieStrings = mutableSetOf<String>()
        val expiredCookieNames = mutableListOf<String>()

        cookieStrings.forEach { cookieString ->
            val cookie = decodeCookie(cookieString)
            if (cookie != null) {
                // Expired cookies are dropped from storage
                if (cookie.expiresAt < System.currentTimeMillis()) {
                    expiredCookieStrings.add(cookieString)
                    // Truncates to whole hours, so a cookie that expired 90 minutes ago is
                    // reported as 1h.
                    val expiredHours = TimeUnit.MILLISECONDS.toHours(
                        System.currentTimeMillis() - cookie.expiresAt
                    )
                    expiredCookieNames.add("${cookie.name} (expired ${expiredHours}h ago)")
                    Log.w(TAG, "Cookie ${cookie.name} expired ${expiredHours} hours ago")
                } else if (cookie.matches(url)) {
                    // Only cookies that OkHttp's matches accepts for this URL (domain, path and
                    // secure checks) are returned. Valid cookies that don't match stay stored.
                    validCookies.add(cookie)
                }
            } else {
                // Remove invalid cookies
                expiredCookieStrings.add(cookieString)
            }
        }

        // Log and remove expired cookies
        if (expiredCookieStrings.isNotEmpty()) {
            // The count includes entries that failed to decode, but only decodable expired cookies
            // have names listed, so the count can exceed the listed names.
            Log.w(TAG, "Removing ${expiredCookieStrings.size} expired cookies: $expiredCookieNames")
            // Wrapped so that a Bugsnag failure cannot stop the pruning below. The callback
            // returns true, so the event is sent.
            try {
                Bugsnag.notify(
                    Exception("Refresh token cookies expired")
                ) { event ->
                    event.severity = Severity.INFO
                    event.addMetadata("cookie", "expired_count", expiredCookieStrings.size)
                    event.addMetadata("cookie", "expired_details", expiredCookieNames.joinToString(", "))
                    event.addMetadata("cookie", "url", url.toString())
                    true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to track expired cookies to Bugsnag", e)
            }
            // The set is rewritten only when something was pruned, so an ordinary load performs no
            // write.
            cookieStrings.removeAll(expiredCookieStrings)
            saveCookieStrings(cookieStrings)
        }

        return validCookies
    }

    @Synchronized
    fun clear() {
        // Removes every key in this preferences file, not only the cookie set.
        sharedPreferences.edit { clear() }
    }

    /**
     * Read-only check: an expired entry counts as absent here but stays stored until the next
     * loadForRequest.
     */
    fun hasCookie(cookieName: String): Boolean {
        val cookieStrings = loadCookieStrings()
        return cookieStrings.any { cookieString ->
            val cookie = decodeCookie(cookieString)
            cookie != null && 
            cookie.name == cookieName && 
            cookie.expiresAt >= System.currentTimeMillis()
        }
    }

    @Synchronized
    fun clearByName(cookieName: String) {
        val cookieStrings = loadCookieStrings().toMutableSet()
        val initialSize = cookieStrings.size
        // Matches on name alone, so every domain and path variant of that cookie is removed.
        cookieStrings.removeAll { cookieString ->
            val cookie = decodeCookie(cookieString)
            cookie != null && cookie.name == cookieName
        }
        // Skips the write when nothing matched.
        if (cookieStrings.size < initialSize) {
            Log.d(TAG, "Cleared cookie: $cookieName")
            saveCookieStrings(cookieStrings)
        }
    }

    private fun loadCookieStrings(): Set<String> {
        // A missing key yields an empty set.
        return sharedPreferences.getStringSet(KEY_COOKIES, emptySet()) ?: emptySet()
    }

    private fun saveCookieStrings(cookieStrings: Set<String>) {
        sharedPreferences.edit { 
            putStringSet(KEY_COOKIES, cookieStrings) 
        }
    }

    private fun encodeCookie(cookie: Cookie): String {
        // Encode the cookie value with a "b64:" prefix so we can reliably
        // distinguish base64-encoded values from raw plain-text values.
        val rawBytes = cookie.value.toByteArray(Charsets.UTF_8)
        // Base64 output never contains '|', so the encoded value cannot break the field split in
        // decodeCookie.
        val encodedValue = "b64:" + Base64.encodeToString(rawBytes, Base64.NO_WRAP)
        // This field order fixes the indices decodeCookie reads: 0 name, 1 value, 2 expiresAt, 3
        // domain, 4 path, 5 secure, 6 httpOnly, 7 hostOnly.
        return listOf(
            cookie.name,
            encodedValue,
            cookie.expiresAt.toString(),
            cookie.domain,
            cookie.path,
            cookie.secure.toString(),
            cookie.httpOnly.toString(),
            cookie.hostOnly.toString()
        ).joinToString("|")
    }

    /**
     * Returns null for any entry it cannot rebuild. loadForRequest treats null as invalid and
     * deletes that entry.
     */
    private fun decodeCookie(cookieString: String): Cookie? {
        val parts = try {
            cookieString.split("|")
        } catch (e: Exception) {
            return null
        }
        
        // Ensure we have all 8 parts
        if (parts.size != 8) {
            return null
        }

        val rawCookieName = parts[0]
        val rawValue = parts[1]

        // Decode the cookie value:
        // - "b64:" prefix → new storage format, always decode
        // - No prefix → legacy storage format: try Base64 first, then fall back
        //   to using the raw value as plain text.
        val decodedValue = if (rawValue.startsWith("b64:")) {
            try {
                val bytes = Base64.decode(rawValue.removePrefix("b64:"), Base64.NO_WRAP)
                String(bytes, Charsets.UTF_8)
            } catch (e: Exception) {
                Log.w(TAG, "Cookie '$rawCookieName': b64: prefix present but decode failed, using raw")
                Bugsnag.leaveBreadcrumb("Cookie decode: b64 prefix failed for '$rawCookieName'")
                // Falls back to the undecoded string, with the prefix still included.
                rawValue
            }
        } else {
            // Legacy cookie: a Base64 decode that yields control characters
            // means the stored value was plain text.
            try {
                // Plain text that is not valid Base64 makes decode throw, which lands in the catch
                // below and keeps the raw value.
                val bytes = Base64.decode(rawValue, Base64.NO_WRAP)
                val legacyDecoded = String(bytes, Charsets.UTF_8)
                // Tab, newline and carriage return are allowed. Any other character below space
                // marks the decoded result as not being the real value.
                val hasControlChars = legacyDecoded.any { char ->
                    char < ' ' && char != '\n' && char != '\r' && char != '\t'
                }
                if (hasControlChars) {
                    Log.i(TAG, "Cookie '$rawCookieName': raw value is plain text (decoded had control chars)")
                    Bugsnag.leaveBreadcrumb("Cookie '$rawCookieName': plain-text legacy (control chars after decode)")
                    rawValue
                } else {
                    Log.i(TAG, "Cookie '$rawCookieName': decoded legacy Base64 cookie (no b64: prefix)")
                    // Nothing here rewrites the entry in the new format, so it keeps its legacy
                    // form until the server sends the cookie again, and this event repeats on
                    // every decode.
                    Bugsnag.notify(
                        Exception("Legacy Base64 cookie decoded: $rawCookieName")
                    ) { event ->
                        event.severity = Severity.INFO
                        event.addMetadata("cookie", "name", rawCookieName)
                        event.addMetadata("cookie", "format", "legacy_base64_no_prefix")
                        event.addMetadata("cookie", "rawValueLength", rawValue.length)
                        true
                    }
                    legacyDecoded
                }
            } catch (e: Exception) {
                Log.d(TAG, "Cookie '$rawCookieName': using raw plain-text value")
                rawValue
            }
        }

        // Now build the cookie from the decoded value
        return try {
            var builder = Cookie.Builder()
                .name(parts[0])
                .value(decodedValue)

            // A non-numeric expiry makes the whole entry invalid (null), rather than turning it
            // into a session cookie.
            val expires = parts[2].toLongOrNull()
            if (expires != null) {
                builder = builder
                    .expiresAt(expires)
                    .path(parts[4])

                // The hostOnly flag chooses hostOnlyDomain or domain, so the rebuilt cookie
                // matches the same hosts as the original.
                if (parts[7].toBoolean()) {
                    builder = builder.hostOnlyDomain(parts[3])
                } else {
                    builder = builder.domain(parts[3])
                }

                if (parts[5].toBoolean()) {
                    builder = builder.secure()
                }
                if (parts[6].toBoolean()) {
                    builder = builder.httpOnly()
                }

                val cookie = builder.build()

                cookie
            } else {
                null
            }
        } catch (e: Exception) {
            // Builder rejections, such as an invalid name or domain, also yield null.
            null
        }
    }

    companion object {
        /**
         * Names the preferences file. All cookies live under the single KEY_COOKIES entry in it.
         */
        private const val PREF_NAME = "atlas_cookies"
        private const val KEY_COOKIES = "cookies"
        private const val TAG = "PersistentCookieJar"
    }
}
