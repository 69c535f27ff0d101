/*
 * Holds the layout settings for PDF generation and derives the point values the layout needs: page
 * width comes from the chosen paper width, and each line height comes from its text size. Every
 * line height is the text size times 1.4 times lineHeightMultiplier, so a single multiplier scales
 * all four together. PdfConfig can be built through its constructor or through Builder; both start
 * from the companion defaults, so leaving a value unset gives the same result either way. Neither
 * path checks ranges; values are stored exactly as given.
 */
package me.jalvavia.util.pdf

/**
 * PDF Configuration
 *
 * Defines all customizable parameters for PDF generation.
 * Provides default values while allowing full customization.
 */
data class PdfConfig(
    // Paper settings
    val paperWidth: PaperWidth = DEFAULT_PAPER_WIDTH,
    val margin: Int = DEFAULT_MARGIN,
    
    // Text sizes
    val textSizeHeader: Float = DEFAULT_TEXT_SIZE_HEADER,
    val textSizeTitle: Float = DEFAULT_TEXT_SIZE_TITLE,
    val textSizeNormal: Float = DEFAULT_TEXT_SIZE_NORMAL,
    val textSizeSmall: Float = DEFAULT_TEXT_SIZE_SMALL,
    
    // Line heights (multiplier of text size)
    val lineHeightMultiplier: Float = DEFAULT_LINE_HEIGHT_MULTIPLIER,
    
    // Spacing
    val itemSpacing: Int = DEFAULT_ITEM_SPACING
) {
    /**
     * Paper width options
     */
    enum class PaperWidth(val widthMm: Int) {
        /**
         * Page width is 57 × 2.8346457 ≈ 161.57, which toInt truncates to 161 points.
         */
        MM_57(57),   // 57mm thermal paper
        /**
         * Page width is 80 × 2.8346457 ≈ 226.77, which truncates to 226 points.
         */
        MM_80(80);   // 80mm thermal paper
        
        /**
         * Calculate width in PostScript points for PDF
         */
        val widthPoints: Int
            get() = (widthMm * MM_TO_POINTS).toInt()
    }
    
    /**
     * Calculated page width in points
     */
    val pageWidth: Int
        get() = paperWidth.widthPoints
    
    /**
     * Calculate line heights in points
     */
    val lineHeightHeader: Float
        get() = textSizeHeader * 1.4f * lineHeightMultiplier
    
    /**
     * At the defaults this is 12 × 1.4 = 16.8; with a multiplier of 1.5 it becomes 25.2.
     */
    val lineHeightTitle: Float
        get() = textSizeTitle * 1.4f * lineHeightMultiplier
    
    /**
     * At the defaults this is 9 × 1.4 = 12.6 points.
     */
    val lineHeightNormal: Float
        get() = textSizeNormal * 1.4f * lineHeightMultiplier
    
    /**
     * At the defaults this is 7 × 1.4 = 9.8 points.
     */
    val lineHeightSmall: Float
        get() = textSizeSmall * 1.4f * lineHeightMultiplier
    
    /**
     * The constructor defaults and the Builder fields both read these constants, so changing one
     * here changes both paths.
     */
    companion object {
        // Unit conversions
        const val POINTS_TO_MM = 0.35277778f  // 1mm = 2.8346457 points
        /**
         * This is 72 points per inch divided by 25.4 mm per inch; POINTS_TO_MM is its reciprocal.
         */
        const val MM_TO_POINTS = 2.8346457f
        
        // Default values for 57mm printers
        val DEFAULT_PAPER_WIDTH = PaperWidth.MM_57
        const val DEFAULT_MARGIN = 8
        const val DEFAULT_TEXT_SIZE_HEADER = 14f
        const val DEFAULT_TEXT_SIZE_TITLE = 12f
        const val DEFAULT_TEXT_SIZE_NORMAL = 9f
        const val DEFAULT_TEXT_SIZE_SMALL = 7f
        const val DEFAULT_LINE_HEIGHT_MULTIPLIER = 1.0f
        const val DEFAULT_ITEM_SPACING = 8
        
        /**
         * Get default configuration
         */
        @JvmStatic
        fun getDefault() = PdfConfig()
        
        /**
         * Builder pattern for easy customization
         */
        @JvmStatic
        fun builder() = Builder()
    }
    
    /**
     * Builder for PdfConfig
     */
    class Builder {
        /**
         * These fields start from the same defaults as the constructor, so build() with no setter
         * calls equals getDefault().
         */
        private var paperWidth: PaperWidth = DEFAULT_PAPER_WIDTH
        private var margin: Int = DEFAULT_MARGIN
        private var textSizeHeader: Float = DEFAULT_TEXT_SIZE_HEADER
        private var textSizeTitle: Float = DEFAULT_TEXT_SIZE_TITLE
        private var textSizeNormal: Float = DEFAULT_TEXT_SIZE_NORMAL
        private var textSizeSmall: Float = DEFAULT_TEXT_SIZE_SMALL
        private var lineHeightMultiplier: Float = DEFAULT_LINE_HEIGHT_MULTIPLIER
        private var itemSpacing: Int = DEFAULT_ITEM_SPACING
        
        /**
         * Each setter returns this builder through apply, so calls chain, and a later call to the
         * same setter overwrites the earlier value.
         */
        fun paperWidth(paperWidth: PaperWidth) = apply { this.paperWidth = paperWidth }
        fun margin(margin: Int) = apply { this.margin = margin }
        fun textSizeHeader(textSizeHeader: Float) = apply { this.textSizeHeader = textSizeHeader }
        fun textSizeTitle(textSizeTitle: Float) = apply { this.textSizeTitle = textSizeTitle }
        fun textSizeNormal(textSizeNormal: Float) = apply { this.textSizeNormal = textSizeNormal }
        fun textSizeSmall(textSizeSmall: Float) = apply { this.textSizeSmall = textSizeSmall }
        fun lineHeightMultiplier(multiplier: Float) = apply { this.lineHeightMultiplier = multiplier }
        fun itemSpacing(spacing: Int) = apply { this.itemSpacing = spacing }
        
        /**
         * Takes a snapshot of the current values, so later setter calls on the same builder do not
         * change configs it already returned.
         */
        fun build() = PdfConfig(
            paperWidth = paperWidth,
            margin = margin,
            textSizeHeader = textSizeHeader,
            textSizeTitle = textSizeTitle,
            textSizeNormal = textSizeNormal,
            textSizeSmall = textSizeSmall,
            lineHeightMultiplier = lineHeightMultiplier,
            itemSpacing = itemSpacing
        )
    }
}
