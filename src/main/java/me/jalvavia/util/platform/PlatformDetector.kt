/*
 * Works out which POS hardware vendor the app is running on by matching lowercased Build fields
 * against per-vendor keyword lists, then probing installed services and SDK classes.
 * detectInternal runs the vendor checks in a fixed order (Ciontek, Sunmi, Incar, ZCS) and keeps
 * the first result that is not NONE, falling back to GENERIC. It stores that result in a volatile
 * field, so later calls skip probing until clearCache is called. A WEAK result still selects its
 * vendor but reports positive = false. Every public query goes through detect and shares the one
 * cached result.
 */
package me.jalvavia.util.platform

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

object PlatformDetector {

    private const val TAG = "PlatformDetector"

    // Cached detection
    @Volatile
    private var cachedDetection: Detection? = null

    /**
     * Detect the device platform.
     * Checks in order: Ciontek, Sunmi, Incar, ZCS
     * @return DevicePlatform enum value
     */
    fun detect(context: Context): DevicePlatform = detectInternal(context).platform

    /**
     * Whether the detection was based on a strong/positive signal.
     *
     * Returns false when:
     * - no known vendor was found (`GENERIC`), or
     * - only a weak signal was produced (e.g. SDK class present but no corroborating evidence).
     *
     * [debugForcePositiveMatch], when set, overrides the real detection.
     */
    fun isPositiveMatch(context: Context): Boolean {
        // When the override is set, it is returned before any detection runs, so this call neither
        // probes the device nor fills the cache.
        debugForcePositiveMatch?.let { return it }
        // This uses the same cached Detection as detect, so platform and positivity always come
        // from one run.
        return detectInternal(context).positive
    }

    /**
     * Debug override for [isPositiveMatch]. `null` means "use real detection".
     */
    @Volatile
    var debugForcePositiveMatch: Boolean? = null

    /**
     * Get the detected platform without triggering detection.
     * Returns null if detection hasn't been performed yet.
     */
    fun getCachedPlatform(): DevicePlatform? {
        // This never triggers probing. It returns null both before the first detect call and after
        // clearCache.
        return cachedDetection?.platform
    }

    /**
     * Clear cached detection.
     */
    fun clearCache() {
        // The next query re-reads Build, logs the device info again and re-runs every
        // package-manager and class probe.
        cachedDetection = null
    }

    /**
     * Check if running on a Ciontek device.
     */
    fun isCiontek(context: Context): Boolean {
        return detect(context) == DevicePlatform.CIONTEK
    }

    /**
     * Check if running on a Sunmi device.
     */
    fun isSunmi(context: Context): Boolean {
        return detect(context) == DevicePlatform.SUNMI
    }

    /**
     * Check if running on a ZCS device.
     */
    fun isZcs(context: Context): Boolean {
        return detect(context) == DevicePlatform.ZCS
    }

    /**
     * Check if running on any POS device.
     */
    fun isPosDevice(context: Context): Boolean {
        // This is true for WEAK matches too. For example, a device whose only evidence is the ZCS
        // SDK class counts as a POS device here, even though isPositiveMatch returns false.
        return detect(context) != DevicePlatform.GENERIC
    }

    /**
     * platform is the first vendor whose check returned WEAK or POSITIVE; positive is true only
     * for POSITIVE.
     */
    private data class Detection(
        val platform: DevicePlatform,
        val positive: Boolean
    )

    /**
     * NONE makes detectInternal try the next vendor. WEAK stops the search like POSITIVE does, but
     * marks the result as not positive.
     */
    private enum class MatchStrength {
        NONE, WEAK, POSITIVE
    }

    /**
     * The cache read and the write below are separate steps, so concurrent first calls may each
     * run the probes. The volatile field makes a stored result visible to other threads.
     */
    private fun detectInternal(context: Context): Detection {
        // Return cached result if available
        cachedDetection?.let { return it }

        // Build values are read once and shared by every vendor check in this run.
        val deviceInfo = getDeviceInfo()
        logDeviceInfo(deviceInfo)

        // Mapping NONE to null lets the elvis chain fall through. Because order decides, a WEAK
        // Ciontek match (MediaTek manufacturer plus SDK class) wins even if the Sunmi service is
        // installed.
        fun asDetection(platform: DevicePlatform, strength: MatchStrength): Detection? {
            if (strength == MatchStrength.NONE) return null
            return Detection(platform = platform, positive = strength == MatchStrength.POSITIVE)
        }

        // Check in order: Ciontek, Sunmi, Incar, then ZCS
        val result = asDetection(DevicePlatform.CIONTEK, isCiontek(context, deviceInfo))
            ?: asDetection(DevicePlatform.SUNMI, isSunmi(context, deviceInfo))
            ?: asDetection(DevicePlatform.INCAR, isIncar(context, deviceInfo))
            ?: asDetection(DevicePlatform.ZCS, isZcs(context, deviceInfo))
            ?: Detection(platform = DevicePlatform.GENERIC, positive = false)

        Log.i(TAG, "Detected platform: ${result.platform} (positiveMatch=${result.positive})")
        // Only the final result is cached; the per-vendor strengths are discarded.
        cachedDetection = result
        return result
    }

    // ==================== Ciontek Detection ====================

    private val CIONTEK_MANUFACTURERS = listOf("ciontek")
    /**
     * Matching is substring-based on lowercased values, so "cs10" also matches a model such as
     * "cs100", and "cs50" matches "cs50 pro".
     */
    private val CIONTEK_MODELS = listOf("cs50", "cm30", "cs20", "cs10", "cm20")
    private val CIONTEK_BRANDS = listOf("ciontek")
    private val CIONTEK_PRODUCTS = listOf("ciontek", "cs50", "cm30", "cs20")
    private const val CIONTEK_SERVICE_PACKAGE = "com.ciontek.hardware"
    /**
     * Used with setClassName, so only that exact component in that package counts, not any service
     * in the package.
     */
    private const val CIONTEK_SERVICE_CLASS = "com.ciontek.hardware.HardwareService"
    private const val CIONTEK_SDK_CLASS = "pos.paylib.posPayKernel"

    /**
     * Signals are tried in this order: manufacturer, brand, model, product, service, then SDK
     * class. The first hit returns, so later signals are not evaluated once one matches.
     */
    private fun isCiontek(context: Context, deviceInfo: DeviceInfo): MatchStrength {
        // Check manufacturer
        for (manufacturer in CIONTEK_MANUFACTURERS) {
            if (deviceInfo.manufacturer.contains(manufacturer)) {
                Log.d(TAG, "Ciontek detected by manufacturer")
                return MatchStrength.POSITIVE
            }
        }

        // Check brand
        for (brand in CIONTEK_BRANDS) {
            if (deviceInfo.brand.contains(brand)) {
                Log.d(TAG, "Ciontek detected by brand")
                return MatchStrength.POSITIVE
            }
        }

        // Check model
        for (model in CIONTEK_MODELS) {
            if (deviceInfo.model.contains(model)) {
                Log.d(TAG, "Ciontek detected by model")
                return MatchStrength.POSITIVE
            }
        }

        // Check product
        for (product in CIONTEK_PRODUCTS) {
            if (deviceInfo.product.contains(product)) {
                Log.d(TAG, "Ciontek detected by product")
                return MatchStrength.POSITIVE
            }
        }

        // Check for Ciontek HardwareService
        if (isServiceAvailable(context, CIONTEK_SERVICE_PACKAGE, CIONTEK_SERVICE_CLASS)) {
            Log.d(TAG, "Ciontek detected by service availability")
            return MatchStrength.POSITIVE
        }

        // The Ciontek SDK class on a MediaTek device is only a weak signal.
        if (deviceInfo.manufacturer.contains("mediatek") && isClassAvailable(CIONTEK_SDK_CLASS)) {
            Log.d(TAG, "Ciontek detected by SDK class on MediaTek device (weak)")
            return MatchStrength.WEAK
        }

        // Reached when no Ciontek signal matched, or when the SDK class exists but the
        // manufacturer lacks "mediatek".
        return MatchStrength.NONE
    }

    // ==================== Sunmi Detection ====================

    private val SUNMI_MANUFACTURERS = listOf("sunmi")
    private val SUNMI_BRANDS = listOf("sunmi")
    /**
     * Entries are short substrings, so any model containing, say, "p2" or "d2" matches. "v2 pro"
     * is already covered by "v2", and since every model hit returns WEAK, list order does not
     * change the result.
     */
    private val SUNMI_MODELS = listOf("v2", "v2 pro", "t2", "p2", "m2", "l2", "v1s", "v2s", "d2", "d3", "d3 mini")
    /**
     * Passed with a null class name, so any service declared in this package is enough.
     */
    private const val SUNMI_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
    private const val SUNMI_SDK_CLASS = "com.sunmi.peripheral.printer.SunmiPrinterService"

    /**
     * Unlike the other vendors, the service is checked before the model and the product field is
     * never checked.
     */
    private fun isSunmi(context: Context, deviceInfo: DeviceInfo): MatchStrength {
        // Check manufacturer
        for (manufacturer in SUNMI_MANUFACTURERS) {
            if (deviceInfo.manufacturer.contains(manufacturer)) {
                Log.d(TAG, "Sunmi detected by manufacturer")
                return MatchStrength.POSITIVE
            }
        }

        // Check brand
        for (brand in SUNMI_BRANDS) {
            if (deviceInfo.brand.contains(brand)) {
                Log.d(TAG, "Sunmi detected by brand")
                return MatchStrength.POSITIVE
            }
        }

        // Check for Sunmi printer service
        if (isServiceAvailable(context, SUNMI_SERVICE_PACKAGE, null)) {
            Log.d(TAG, "Sunmi detected by service availability")
            return MatchStrength.POSITIVE
        }

        // A model match alone is only a weak signal.
        for (model in SUNMI_MODELS) {
            if (deviceInfo.model.contains(model)) {
                Log.d(TAG, "Sunmi detected by model (weak)")
                return MatchStrength.WEAK
            }
        }

        return MatchStrength.NONE
    }

    // ==================== Incar Detection ====================
    // Incar devices are detected by a service resolving the
    // "com.incar.printerservice.IPrinterService" action in the
    // "com.incar.printerservice" package.

    private const val INCAR_SERVICE_ACTION = "com.incar.printerservice.IPrinterService"
    private const val INCAR_SERVICE_PACKAGE = "com.incar.printerservice"

    /**
     * deviceInfo is unused; it is kept so the signature matches the other vendor checks.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun isIncar(context: Context, deviceInfo: DeviceInfo): MatchStrength {
        return try {
            // This resolves only services in that package whose intent filter declares this
            // action. Package name alone is not enough.
            val intent = Intent(INCAR_SERVICE_ACTION).setPackage(INCAR_SERVICE_PACKAGE)
            val found = context.packageManager.queryIntentServices(intent, 0).isNotEmpty()
            if (found) {
                Log.d(TAG, "Incar detected by printer service ($INCAR_SERVICE_PACKAGE)")
                MatchStrength.POSITIVE
            } else {
                MatchStrength.NONE
            }
        } catch (e: Exception) {
            // Any failure counts as NONE, so detection moves on to ZCS.
            Log.w(TAG, "Error checking Incar printer service: ${e.message}")
            MatchStrength.NONE
        }
    }

    // ==================== ZCS Detection ====================

    private val ZCS_MANUFACTURERS = listOf("zcs", "smartpos", "zhongcheng")
    private val ZCS_BRANDS = listOf("zcs", "smartpos")
    /**
     * "smartpos" appears in every ZCS list, and "z90" also matches longer model strings such as
     * "z900".
     */
    private val ZCS_MODELS = listOf("z90", "z91", "z92", "z93", "z100", "smartpos")
    private val ZCS_PRODUCTS = listOf("z90", "z91", "z92", "z100", "smartpos")
    private const val ZCS_SDK_CLASS = "com.zcs.sdk.DriverManager"

    /**
     * ZCS is checked last, so its weak SDK-class signal is reached only when no other vendor
     * matched. Unlike the Ciontek SDK check, it has no manufacturer condition.
     */
    private fun isZcs(context: Context, deviceInfo: DeviceInfo): MatchStrength {
        // Check manufacturer
        for (manufacturer in ZCS_MANUFACTURERS) {
            if (deviceInfo.manufacturer.contains(manufacturer)) {
                Log.d(TAG, "ZCS detected by manufacturer")
                return MatchStrength.POSITIVE
            }
        }

        // Check brand
        for (brand in ZCS_BRANDS) {
            if (deviceInfo.brand.contains(brand)) {
                Log.d(TAG, "ZCS detected by brand")
                return MatchStrength.POSITIVE
            }
        }

        // Check model
        for (model in ZCS_MODELS) {
            if (deviceInfo.model.contains(model)) {
                Log.d(TAG, "ZCS detected by model")
                return MatchStrength.POSITIVE
            }
        }

        // Check product
        for (product in ZCS_PRODUCTS) {
            if (deviceInfo.product.contains(product)) {
                Log.d(TAG, "ZCS detected by product")
                return MatchStrength.POSITIVE
            }
        }

        // Check for ZCS SDK class (weak signal)
        if (isClassAvailable(ZCS_SDK_CLASS)) {
            Log.d(TAG, "ZCS detected by SDK class availability (weak)")
            return MatchStrength.WEAK
        }

        return MatchStrength.NONE
    }

    // ==================== Helper Methods ====================

    private fun isServiceAvailable(context: Context, packageName: String, className: String?): Boolean {
        // With a class name the intent targets one explicit component; without one it matches any
        // service in the package. Any exception, for example a SecurityException, yields false.
        return try {
            val intent = Intent()
            if (className != null) {
                intent.setClassName(packageName, className)
            } else {
                intent.setPackage(packageName)
            }
            // On Android 11 and later the result also depends on which packages this app is
            // allowed to see.
            val resolveInfo = context.packageManager.queryIntentServices(intent, 0)
            resolveInfo.isNotEmpty()
        } catch (e: Exception) {
            Log.w(TAG, "Error checking service availability: ${e.message}")
            false
        }
    }

    private fun isClassAvailable(className: String): Boolean {
        return try {
            // This looks up the class in this app's own class loader, so it reflects what is
            // bundled in the APK rather than the device. That is why SDK-class hits count only as
            // WEAK. forName also runs the class's static initializers.
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            // Only ClassNotFoundException is handled; other errors thrown while loading or
            // initializing propagate to the caller.
            false
        }
    }

    // ==================== Device Info ====================

    data class DeviceInfo(
        val manufacturer: String,
        val model: String,
        val brand: String,
        val device: String,
        val product: String,
        val hardware: String,
        val sdkVersion: Int
    )

    /**
     * Get complete device information.
     */
    private fun getDeviceInfo(): DeviceInfo {
        /**
         * Every string is lowercased so the all-lowercase keyword lists match regardless of case.
         * device and hardware are only logged, never matched.
         */
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER.lowercase(),
            model = Build.MODEL.lowercase(),
            brand = Build.BRAND.lowercase(),
            device = Build.DEVICE.lowercase(),
            product = Build.PRODUCT.lowercase(),
            hardware = Build.HARDWARE.lowercase(),
            sdkVersion = Build.VERSION.SDK_INT
        )
    }

    /**
     * Called once per uncached detection, so it logs again after clearCache.
     */
    private fun logDeviceInfo(info: DeviceInfo) {
        Log.i(TAG, "=== DEVICE INFO ===")
        Log.i(TAG, "Manufacturer: ${info.manufacturer}")
        Log.i(TAG, "Model: ${info.model}")
        Log.i(TAG, "Brand: ${info.brand}")
        Log.i(TAG, "Device: ${info.device}")
        Log.i(TAG, "Product: ${info.product}")
        Log.i(TAG, "Hardware: ${info.hardware}")
        Log.i(TAG, "SDK Version: ${info.sdkVersion}")
        Log.i(TAG, "===================")
    }

    /**
     * Get a human-readable string of device information.
     */
    fun getDeviceInfoString(context: Context): String {
        // Build is read fresh here rather than taken from the cache, while detect may run full
        // detection on its first call.
        val info = getDeviceInfo()
        val platform = detect(context)

        return buildString {
            appendLine("Platform: $platform")
            appendLine("Manufacturer: ${info.manufacturer}")
            appendLine("Model: ${info.model}")
            appendLine("Brand: ${info.brand}")
            appendLine("SDK: ${info.sdkVersion}")
        }
    }
}
