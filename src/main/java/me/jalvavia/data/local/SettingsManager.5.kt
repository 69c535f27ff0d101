package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToInt

/**
 * Singleton, so every screen shares these flows. Each flow is read from the preferences file once,
 * when this instance is built.
 */
@Singleton
class SettingsManager @Inject constructor(
    @dagger.hilt.android.qualifiers.ApplicationContext private val context: Context
) {
    /**
     * Every key below lives in this file. Renaming it, or any key, leaves the values stored under
     * the old name unread.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("atlas_pos_prefs", Context.MODE_PRIVATE)

    // Hide the logo when printing on compact printers.
    private val _hideLogoOnCompact = MutableStateFlow(prefs.getBoolean("hide_logo_on_compact", false))

    /**
     * This does not store the seeded flag. A value set here before any seeding can still be
     * replaced by the first non-null backend value.
     */
    fun setHideLogoOnCompact(enabled: Boolean) {
        prefs.edit().putBoolean("hide_logo_on_compact", enabled).apply()
        _hideLogoOnCompact.value = enabled
    }

    // Seeds the setting from the backend value only once; after the
    // "seeded" flag is stored, later calls leave the local value alone.
    fun seedHideLogoOnCompact(backendValue: Boolean?) {
        // The seeded check comes before the null check. A null backend value returns without
        // storing the flag, so a later non-null value can still seed the setting.
        if (prefs.getBoolean("hide_logo_on_compact_seeded", false)) return
        if (backendValue == null) return  // nothing to seed
        // Both keys go into one editor, so the value and its seeded flag are applied together.
        prefs.edit()
            .putBoolean("hide_logo_on_compact", backendValue)
            .putBoolean("hide_logo_on_compact_seeded", true)
            .apply()
        _hideLogoOnCompact.value = backendValue
    }

    /**
     * Startup reads are not clamped; only the setters clamp. A value already stored outside
     * 0.8..1.5 comes through here unchanged until the next set.
     */
    private val _pdfLineHeight = MutableStateFlow(prefs.getFloat("pdf_line_height", 1.0f))
    val pdfLineHeight: StateFlow<Float> = _pdfLineHeight.asStateFlow()

    /**
     * The _2 getters read the preferences file directly instead of the flow. Each uses the same
     * default as its flow, so both agree when the key is absent.
     */
    fun getPdfLineHeight_2(): Float = prefs.getFloat("pdf_line_height", 1.0f)

    /**
     * The preference is written before the flow is updated. apply() updates the in-memory
     * preferences at once, so a collector that calls the _2 getter sees the new value.
     */
    fun setPdfLineHeight(height: Float) {
        // Out-of-range input is stored as the nearest bound, for example 2.0 becomes 1.5 and 0.5
        // becomes 0.8.
        val clamped = height.coerceIn(0.8f, 1.5f)
        prefs.edit().putFloat("pdf_line_height", clamped).apply()
        _pdfLineHeight.value = clamped
    }

    private val _pdfItemSpacing = MutableStateFlow(prefs.getInt("pdf_item_spacing", 4))
    val pdfItemSpacing: StateFlow<Int> = _pdfItemSpacing.asStateFlow()

    fun getPdfItemSpacing_2(): Int = prefs.getInt("pdf_item_spacing", 4)

    fun setPdfItemSpacing(spacing: Int) {
        // For example, -3 is stored as 0 and 25 as 20.
        val clamped = spacing.coerceIn(0, 20)
        prefs.edit().putInt("pdf_item_spacing", clamped).apply()
        _pdfItemSpacing.value = clamped
    }

    // Report font sizes (default: 12, 11, 12, 10)
    private val _reportCompanyNameSize = MutableStateFlow(prefs.getInt("report_company_name_size", 12))
    val reportCompanyNameSize: StateFlow<Int> = _reportCompanyNameSize.asStateFlow()

    fun getReportCompanyNameSize_2(): Int = prefs.getInt("report_company_name_size", 12)

    fun setReportCompanyNameSize(size: Int) {
        // All sizes in this class clamp to 8..20. For example, 6 is stored as 8 and 24 as 20.
        val clamped = size.coerceIn(8, 20)
        prefs.edit().putInt("report_company_name_size", clamped).apply()
        _reportCompanyNameSize.value = clamped
    }

    private val _reportBusinessUnitSize = MutableStateFlow(prefs.getInt("report_business_unit_size", 11))
    val reportBusinessUnitSize: StateFlow<Int> = _reportBusinessUnitSize.asStateFlow()

    fun getReportBusinessUnitSize_2(): Int = prefs.getInt("report_business_unit_size", 11)

    fun setReportBusinessUnitSize(size: Int) {
        val clamped = size.coerceIn(8, 20)
        prefs.edit().putInt("report_business_unit_size", clamped).apply()
        _reportBusinessUnitSize.value = clamped
    }

    private val _reportTitleSize = MutableStateFlow(prefs.getInt("report_title_size", 12))
    val reportTitleSize: StateFlow<Int> = _reportTitleSize.asStateFlow()

    fun getReportTitleSize_2(): Int = prefs.getInt("report_title_size", 12)

    fun setReportTitleSize(size: Int) {
        val clamped = size.coerceIn(8, 20)
        prefs.edit().putInt("report_title_size", clamped).apply()
        _reportTitleSize.value = clamped
    }

    private val _reportContentSize = MutableStateFlow(prefs.getInt("report_content_size", 10))
    val reportContentSize: StateFlow<Int> = _reportContentSize.asStateFlow()

    fun getReportContentSize_2(): Int = prefs.getInt("report_content_size", 10)

    fun setReportContentSize(size: Int) {
        val clamped = size.coerceIn(8, 20)
        prefs.edit().putInt("report_content_size", clamped).apply()
        _reportContentSize.value = clamped
    }

    // Report font weights (default: company_name=7, business_unit=6, title=7, content=4)
    private val _reportCompanyNameWeight = MutableStateFlow(prefs.getInt("report_company_name_weight", 7))
    val reportCompanyNameWeight: StateFlow<Int> = _reportCompanyNameWeight.asStateFlow()

    fun getReportCompanyNameWeight_2(): Int = prefs.getInt("report_company_name_weight", 7)

    fun setReportCompanyNameWeight(weight: Int) {
        // All weights in this class clamp to 1..9. For example, 0 is stored as 1 and 12 as 9.
        val clamped = weight.coerceIn(1, 9)
        prefs.edit().putInt("report_company_name_weight", clamped).apply()
        _reportCompanyNameWeight.value = clamped
    }

    private val _reportBusinessUnitWeight = MutableStateFlow(prefs.getInt("report_business_unit_weight", 6))
    val reportBusinessUnitWeight: StateFlow<Int> = _reportBusinessUnitWeight.asStateFlow()

    fun getReportBusinessUnitWeight_2(): Int = prefs.getInt("report_business_unit_weight", 6)

    fun setReportBusinessUnitWeight(weight: Int) {
        val clamped = weight.coerceIn(1, 9)
        prefs.edit().putInt("report_business_unit_weight", clamped).apply()
        _reportBusinessUnitWeight.value = clamped
    }

    private val _reportTitleWeight = MutableStateFlow(prefs.getInt("report_title_weight", 7))
    val reportTitleWeight: StateFlow<Int> = _reportTitleWeight.asStateFlow()

    fun getReportTitleWeight_2(): Int = prefs.getInt("report_title_weight", 7)

    fun setReportTitleWeight(weight: Int) {
        val clamped = weight.coerceIn(1, 9)
        prefs.edit().putInt("report_title_weight", clamped).apply()
        _reportTitleWeight.value = clamped
    }

    private val _reportContentWeight = MutableStateFlow(prefs.getInt("report_content_weight", 4))
    val reportContentWeight: StateFlow<Int> = _reportContentWeight.asStateFlow()

    fun getReportContentWeight_2(): Int = prefs.getInt("report_content_weight", 4)

    fun setReportContentWeight(weight: Int) {
        val clamped = weight.coerceIn(1, 9)
        prefs.edit().putInt("report_content_weight", clamped).apply()
        _reportContentWeight.value = clamped
    }

    // Report address font size (null = not set)
    private val _reportAddressSize = MutableStateFlow<Int?>(
        if (prefs.contains("report_address_size")) prefs.getInt("report_address_size", 10) else null
    )
    /**
     * Null means the key is absent. contains() keeps an unset field apart from one set to its
     * default. Once the key exists, the default passed to getInt is not used.
     */
    val reportAddressSize: StateFlow<Int?> = _reportAddressSize.asStateFlow()

    /**
     * getInt throws ClassCastException if this key holds a value of another type. Every setter
     * here stores an Int.
     */
    fun getReportAddressSize_2(): Int? =
        if (prefs.contains("report_address_size")) prefs.getInt("report_address_size", 10) else null

    /**
     * Null removes the key instead of storing a marker, so the next read, and the flow after a
     * restart, return null.
     */
    fun setReportAddressSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("report_address_size").apply()
            _reportAddressSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("report_address_size", clamped).apply()
            _reportAddressSize.value = clamped
        }
    }

    // Report address font weight (null = not set)
    private val _reportAddressWeight = MutableStateFlow<Int?>(
        if (prefs.contains("report_address_weight")) prefs.getInt("report_address_weight", 4) else null
    )
    val reportAddressWeight: StateFlow<Int?> = _reportAddressWeight.asStateFlow()

    fun getReportAddressWeight_2(): Int? =
        if (prefs.contains("report_address_weight")) prefs.getInt("report_address_weight", 4) else null

    fun setReportAddressWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("report_address_weight").apply()
            _reportAddressWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("report_address_weight", clamped).apply()
            _reportAddressWeight.value = clamped
        }
    }

    // Invoice (Fiskalni racun) font sizes
    private val _invoiceCompanyNameSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_company_name_size")) prefs.getInt("invoice_company_name_size", 12) else null
    )
    val invoiceCompanyNameSize: StateFlow<Int?> = _invoiceCompanyNameSize.asStateFlow()

    fun getInvoiceCompanyNameSize_2(): Int? =
        if (prefs.contains("invoice_company_name_size")) prefs.getInt("invoice_company_name_size", 12) else null

    fun setInvoiceCompanyNameSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_company_name_size").apply()
            _invoiceCompanyNameSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_company_name_size", clamped).apply()
            _invoiceCompanyNameSize.value = clamped
        }
    }

    /**
     * Same pattern as the company name size: the key is absent until set, and a stored value is
     * clamped to 8..20.
     */
    private val _invoiceBusinessUnitSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_business_unit_size")) prefs.getInt("invoice_business_unit_size", 11) else null
    )
    val invoiceBusinessUnitSize: StateFlow<Int?> = _invoiceBusinessUnitSize.asStateFlow()

    fun getInvoiceBusinessUnitSize_2(): Int? =
        if (prefs.contains("invoice_business_unit_size")) prefs.getInt("invoice_business_unit_size", 11) else null

    fun setInvoiceBusinessUnitSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_business_unit_size").apply()
            _invoiceBusinessUnitSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_business_unit_size", clamped).apply()
            _invoiceBusinessUnitSize.value = clamped
        }
    }

    // Invoice font weights
    private val _invoiceCompanyNameWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_company_name_weight")) prefs.getInt("invoice_company_name_weight", 7) else null
    )
    val invoiceCompanyNameWeight: StateFlow<Int?> = _invoiceCompanyNameWeight.asStateFlow()

    fun getInvoiceCompanyNameWeight_2(): Int? =
        if (prefs.contains("invoice_company_name_weight")) prefs.getInt("invoice_company_name_weight", 7) else null

    fun setInvoiceCompanyNameWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_company_name_weight").apply()
            _invoiceCompanyNameWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_company_name_weight", clamped).apply()
            _invoiceCompanyNameWeight.value = clamped
        }
    }

    /**
     * Same pattern as the company name weight: the key is absent until set, and a stored value is
     * clamped to 1..9.
     */
    private val _invoiceBusinessUnitWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_business_unit_weight")) prefs.getInt("invoice_business_unit_weight", 6) else null
    )
    val invoiceBusinessUnitWeight: StateFlow<Int?> = _invoiceBusinessUnitWeight.asStateFlow()

    fun getInvoiceBusinessUnitWeight_2(): Int? =
        if (prefs.contains("invoice_business_unit_weight")) prefs.getInt("invoice_business_unit_weight", 6) else null

    fun setInvoiceBusinessUnitWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_business_unit_weight").apply()
            _invoiceBusinessUnitWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_business_unit_weight", clamped).apply()
            _invoiceBusinessUnitWeight.value = clamped
        }
    }

    // Legacy defaults for invoice fields (derived from the print font size)
    fun getLegacyInvoiceCompanyNameSize(): Int = (getPrintFontSize_2() * 12.0 / 10.0).roundToInt().coerceIn(8, 20)
    /**
     * This legacy value follows the report business unit size, not the print font size. Changing
     * that report setting also changes this fallback.
     */
    fun getLegacyInvoiceBusinessUnitSize(): Int = getReportBusinessUnitSize_2()

    // Invoice font sizes (null = not set)
    private val _invoiceAddressSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_address_size")) prefs.getInt("invoice_address_size", 10) else null
    )
    val invoiceAddressSize: StateFlow<Int?> = _invoiceAddressSize.asStateFlow()

    fun getInvoiceAddressSize_2(): Int? =
        if (prefs.contains("invoice_address_size")) prefs.getInt("invoice_address_size", 10) else null

    fun setInvoiceAddressSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_address_size").apply()
            _invoiceAddressSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_address_size", clamped).apply()
            _invoiceAddressSize.value = clamped
        }
    }

    /**
     * The PIB size follows the same nullable pattern. Its legacy fallback is
     * getLegacyInvoicePibSize below.
     */
    private val _invoicePibSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_pib_size")) prefs.getInt("invoice_pib_size", 10) else null
    )
    val invoicePibSize: StateFlow<Int?> = _invoicePibSize.asStateFlow()

    fun getInvoicePibSize_2(): Int? =
        if (prefs.contains("invoice_pib_size")) prefs.getInt("invoice_pib_size", 10) else null

    fun setInvoicePibSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_pib_size").apply()
            _invoicePibSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_pib_size", clamped).apply()
            _invoicePibSize.value = clamped
        }
    }

    private val _invoiceContentSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_content_size")) prefs.getInt("invoice_content_size", 10) else null
    )
    val invoiceContentSize: StateFlow<Int?> = _invoiceContentSize.asStateFlow()

    fun getInvoiceContentSize_2(): Int? =
        if (prefs.contains("invoice_content_size")) prefs.getInt("invoice_content_size", 10) else null

    fun setInvoiceContentSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_content_size").apply()
            _invoiceContentSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_content_size", clamped).apply()
            _invoiceContentSize.value = clamped
        }
    }

    /**
     * The total size follows the same nullable pattern. Its legacy fallback is
     * getLegacyInvoiceTotalSize below.
     */
    private val _invoiceTotalSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_total_size")) prefs.getInt("invoice_total_size", 16) else null
    )
    val invoiceTotalSize: StateFlow<Int?> = _invoiceTotalSize.asStateFlow()

    /**
     * The default 16 sits inside 8..20, but a value stored by the setter can never exceed 20.
     */
    fun getInvoiceTotalSize_2(): Int? =
        if (prefs.contains("invoice_total_size")) prefs.getInt("invoice_total_size", 16) else null

    fun setInvoiceTotalSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_total_size").apply()
            _invoiceTotalSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_total_size", clamped).apply()
            _invoiceTotalSize.value = clamped
        }
    }

    // Invoice font weights (null = not set)
    private val _invoiceAddressWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_address_weight")) prefs.getInt("invoice_address_weight", 4) else null
    )
    val invoiceAddressWeight: StateFlow<Int?> = _invoiceAddressWeight.asStateFlow()

    fun getInvoiceAddressWeight_2(): Int? =
        if (prefs.contains("invoice_address_weight")) prefs.getInt("invoice_address_weight", 4) else null

    fun setInvoiceAddressWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_address_weight").apply()
            _invoiceAddressWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_address_weight", clamped).apply()
            _invoiceAddressWeight.value = clamped
        }
    }

    private val _invoicePibWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_pib_weight")) prefs.getInt("invoice_pib_weight", 7) else null
    )
    val invoicePibWeight: StateFlow<Int?> = _invoicePibWeight.asStateFlow()

    fun getInvoicePibWeight_2(): Int? =
        if (prefs.contains("invoice_pib_weight")) prefs.getInt("invoice_pib_weight", 7) else null

    fun setInvoicePibWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_pib_weight").apply()
            _invoicePibWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_pib_weight", clamped).apply()
            _invoicePibWeight.value = clamped
        }
    }

    private val _invoiceContentWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_content_weight")) prefs.getInt("invoice_content_weight", 4) else null
    )
    val invoiceContentWeight: StateFlow<Int?> = _invoiceContentWeight.asStateFlow()

    fun getInvoiceContentWeight_2(): Int? =
        if (prefs.contains("invoice_content_weight")) prefs.getInt("invoice_content_weight", 4) else null

    fun setInvoiceContentWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_content_weight").apply()
            _invoiceContentWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_content_weight", clamped).apply()
            _invoiceContentWeight.value = clamped
        }
    }

    private val _invoiceTotalWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_total_weight")) prefs.getInt("invoice_total_weight", 7) else null
    )
    val invoiceTotalWeight: StateFlow<Int?> = _invoiceTotalWeight.asStateFlow()

    fun getInvoiceTotalWeight_2(): Int? =
        if (prefs.contains("invoice_total_weight")) prefs.getInt("invoice_total_weight", 7) else null

    fun setInvoiceTotalWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_total_weight").apply()
            _invoiceTotalWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_total_weight", clamped).apply()
            _invoiceTotalWeight.value = clamped
        }
    }

    // Fiscal section text size and weight (null = not set)
    private val _invoiceFiscalSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_fiscal_size")) prefs.getInt("invoice_fiscal_size", 8) else null
    )
    val invoiceFiscalSize: StateFlow<Int?> = _invoiceFiscalSize.asStateFlow()

    fun getInvoiceFiscalSize_2(): Int? =
        if (prefs.contains("invoice_fiscal_size")) prefs.getInt("invoice_fiscal_size", 8) else null

    fun setInvoiceFiscalSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_fiscal_size").apply()
            _invoiceFiscalSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_fiscal_size", clamped).apply()
            _invoiceFiscalSize.value = clamped
        }
    }

    private val _invoiceFiscalWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_fiscal_weight")) prefs.getInt("invoice_fiscal_weight", 4) else null
    )
    val invoiceFiscalWeight: StateFlow<Int?> = _invoiceFiscalWeight.asStateFlow()

    fun getInvoiceFiscalWeight_2(): Int? =
        if (prefs.contains("invoice_fiscal_weight")) prefs.getInt("invoice_fiscal_weight", 4) else null

    fun setInvoiceFiscalWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_fiscal_weight").apply()
            _invoiceFiscalWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_fiscal_weight", clamped).apply()
            _invoiceFiscalWeight.value = clamped
        }
    }

    /**
     * The print font size is scaled by 10/10, rounded and clamped to 8..20. For example, 9 gives
     * 9, 7 gives 8 and 22 gives 20.
     */
    fun getLegacyInvoiceAddressSize(): Int = (getPrintFontSize_2() * 10.0 / 10.0).roundToInt().coerceIn(8, 20)
    /**
     * Same rule as the address size: a print font size of 12 gives 12.
     */
    fun getLegacyInvoicePibSize(): Int = (getPrintFontSize_2() * 10.0 / 10.0).roundToInt().coerceIn(8, 20)
    /**
     * Same rule as the address size: a print font size of 14 gives 14.
     */
    fun getLegacyInvoiceContentSize(): Int = (getPrintFontSize_2() * 10.0 / 10.0).roundToInt().coerceIn(8, 20)
    /**
     * The total is the print font size times 1.6, rounded and clamped. For example, 10 gives 16,
     * 12 gives 19.2 and rounds to 19, and 13 gives 20.8, which rounds to 21 and is clamped to 20.
     * Any print font size of 13 or more yields 20.
     */
    fun getLegacyInvoiceTotalSize(): Int = (getPrintFontSize_2() * 16.0 / 10.0).roundToInt().coerceIn(8, 20)

}
