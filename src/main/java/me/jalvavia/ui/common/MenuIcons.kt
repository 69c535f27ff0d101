/*
 * Holds a fixed set of menu icons as three tables keyed by the same strings: a picker order in
 * keys, display text in labels, and SVG path data in the private paths map. Callers can test a key
 * with isKnown and then ask vector for a Compose ImageVector. The vector is built from its path
 * strings on first request and cached for later calls. Only paths decides whether a key can be
 * drawn; keys and labels are read-only data for pickers and captions and are never consulted here.
 * The built cache is the only mutable state, and the shown code touches it only while holding a
 * lock on it.
 */
package me.jalvavia.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** The curated icon set used on menu categories and products. Paths are stored as SVG path
 * data and rendered with Compose's built-in `addPathNodes` parser. */
object MenuIcons {
    /** Curated, commonly-needed POS icons in picker order, grouped by category. */
    val keys: List<String> = listOf(
        // Drinks
        "coffee", "cup-soda", "glass-water",
        "citrus", "milk", "beer", "wine", "martini",
        // Meals
        "pizza", "sandwich", "salad", "soup", "fish", "drumstick", "beef", "egg-fried",
        // Bakery, dessert & snacks
        "croissant", "ice-cream-cone", "cake-slice", "cookie",
        // Health & safety
        "leaf", "baby", "cigarette",
        // Tools & vessels
        "utensils", "cooking-pot", "chef-hat",
        // Regional & deli
        "ham", "wheat", "rakija",
        // More foods
        "hamburger", "pancakes", "tortilla", "pasta", "grill", "burek", "bread",
        // More drinks
        "whisky", "energy-drink",
        // Savory & prep
        "cloche", "fries", "rice", "champagne", "cheese", "sauce",
        // Markers
        "circle-plus", "candy", "shapes",
    )

    /** Display label for each icon in [keys]. */
    val labels: Map<String, String> = mapOf(
        // Drinks
        "coffee" to "Kafa", "cup-soda" to "Sok", "glass-water" to "Voda", "citrus" to "Citrusi",
        "milk" to "Mlijeko", "beer" to "Pivo", "wine" to "Vino", "martini" to "Koktel",
        // Meals
        "pizza" to "Pica", "sandwich" to "Sendvič", "salad" to "Salata", "soup" to "Supa",
        "fish" to "Riba", "drumstick" to "Piletina", "beef" to "Meso", "egg-fried" to "Jaje",
        // Bakery, dessert & snacks
        "croissant" to "Kroasan", "ice-cream-cone" to "Sladoled", "cake-slice" to "Kolač",
        "cookie" to "Keks",
        // Health & safety
        "leaf" to "List", "baby" to "Za djecu", "cigarette" to "Cigarete",
        // Tools & vessels
        "utensils" to "Pribor za jelo", "cooking-pot" to "Lonac", "chef-hat" to "Kuvarska kapa",
        // Regional & deli
        "ham" to "Pršut", "wheat" to "Žito", "rakija" to "Rakija", "hamburger" to "Burger",
        // More foods
        "pancakes" to "Palačinke", "tortilla" to "Tortilja", "pasta" to "Pasta",
        "grill" to "Roštilj", "burek" to "Burek", "bread" to "Hljeb",
        // More drinks
        "whisky" to "Viski", "energy-drink" to "Energetsko piće",
        // Savory & prep
        "cloche" to "Glavno jelo", "fries" to "Pomfrit", "rice" to "Rižoto",
        "champagne" to "Šampanjac", "cheese" to "Sir", "sauce" to "Sos",
        // Markers
        "circle-plus" to "Dodaci", "candy" to "Slatkiši", "shapes" to "Oblici",
    )

    /** SVG path data per icon (24×24 view). */
    private val paths: Map<String, List<String>> = mapOf(
        // Generic markers
        "circle-plus" to listOf("M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0Z", "M8 12h8", "M12 8v8"),
        "candy" to listOf("m9.5 7.5-2 2a4.95 4.95 0 1 0 7 7l2-2a4.95 4.95 0 1 0-7-7Z", "M14 6.5v10", "M10 7.5v10", "m16 7 1-5 1.37.68A3 3 0 0 0 19.7 3H21v1.3c0 .46.1.92.32 1.33L22 7l-5 1", "m8 17-1 5-1.37-.68A3 3 0 0 0 4.3 21H3v-1.3a3 3 0 0 0-.32-1.33L2 17l5-1"),
        "shapes" to listOf("M8.3 10a.7.7 0 0 1-.626-1.079L11.4 3a.7.7 0 0 1 1.198-.043L16.3 8.9a.7.7 0 0 1-.572 1.1Z", "M4 14h5a1 1 0 0 1 1 1v5a1 1 0 0 1 -1 1h-5a1 1 0 0 1 -1 -1v-5a1 1 0 0 1 1 -1Z", "M14 17.5a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0Z"),
        // Drinks
        "coffee" to listOf("M10 2v2", "M14 2v2", "M16 8a1 1 0 0 1 1 1v8a4 4 0 0 1-4 4H7a4 4 0 0 1-4-4V9a1 1 0 0 1 1-1h14a4 4 0 1 1 0 8h-1", "M6 2v2"),
        "cup-soda" to listOf("m6 8 1.75 12.28a2 2 0 0 0 2 1.72h4.54a2 2 0 0 0 2-1.72L18 8", "M5 8h14", "M7 15a6.47 6.47 0 0 1 5 0 6.47 6.47 0 0 0 5 0", "m12 8 1-6h2"),
        "glass-water" to listOf("M15.2 22H8.8a2 2 0 0 1-2-1.79L5 3h14l-1.81 17.21A2 2 0 0 1 15.2 22Z", "M6 12a5 5 0 0 1 6 0 5 5 0 0 0 6 0"),
        "citrus" to listOf("M21.66 17.67a1.08 1.08 0 0 1-.04 1.6A12 12 0 0 1 4.73 2.38a1.1 1.1 0 0 1 1.61-.04z", "M19.65 15.66A8 8 0 0 1 8.35 4.34", "m14 10-5.5 5.5", "M14 17.85V10H6.15"),
        "milk" to listOf("M8 2h8", "M9 2v2.789a4 4 0 0 1-.672 2.219l-.656.984A4 4 0 0 0 7 10.212V20a2 2 0 0 0 2 2h6a2 2 0 0 0 2-2v-9.789a4 4 0 0 0-.672-2.219l-.656-.984A4 4 0 0 1 15 4.788V2", "M7 15a6.472 6.472 0 0 1 5 0 6.47 6.47 0 0 0 5 0"),
        "beer" to listOf("M17 11h1a3 3 0 0 1 0 6h-1", "M9 12v6", "M13 12v6", "M14 7.5c-1 0-1.44.5-3 .5s-2-.5-3-.5-1.72.5-2.5.5a2.5 2.5 0 0 1 0-5c.78 0 1.57.5 2.5.5S9.44 2 11 2s2 1.5 3 1.5 1.72-.5 2.5-.5a2.5 2.5 0 0 1 0 5c-.78 0-1.5-.5-2.5-.5Z", "M5 8v12a2 2 0 0 0 2 2h8a2 2 0 0 0 2-2V8"),
        "wine" to listOf("M8 22h8", "M7 10h10", "M12 15v7", "M12 15a5 5 0 0 0 5-5c0-2-.5-4-2-8H9c-1.5 4-2 6-2 8a5 5 0 0 0 5 5Z"),
        "martini" to listOf("M8 22h8", "M12 11v11", "m19 3-7 8-7-8Z"),
        // Meals
        "pizza" to listOf("m12 14-1 1", "m13.75 18.25-1.25 1.42", "M17.775 5.654a15.68 15.68 0 0 0-12.121 12.12", "M18.8 9.3a1 1 0 0 0 2.1 7.7", "M21.964 20.732a1 1 0 0 1-1.232 1.232l-18-5a1 1 0 0 1-.695-1.232A19.68 19.68 0 0 1 15.732 2.037a1 1 0 0 1 1.232.695z"),
        "sandwich" to listOf("m2.37 11.223 8.372-6.777a2 2 0 0 1 2.516 0l8.371 6.777", "M21 15a1 1 0 0 1 1 1v2a1 1 0 0 1-1 1h-5.25", "M3 15a1 1 0 0 0-1 1v2a1 1 0 0 0 1 1h9", "m6.67 15 6.13 4.6a2 2 0 0 0 2.8-.4l3.15-4.2", "M3 11h18a1 1 0 0 1 1 1v2a1 1 0 0 1 -1 1h-18a1 1 0 0 1 -1 -1v-2a1 1 0 0 1 1 -1Z"),
        "salad" to listOf("M7 21h10", "M12 21a9 9 0 0 0 9-9H3a9 9 0 0 0 9 9Z", "M11.38 12a2.4 2.4 0 0 1-.4-4.77 2.4 2.4 0 0 1 3.2-2.77 2.4 2.4 0 0 1 3.47-.63 2.4 2.4 0 0 1 3.37 3.37 2.4 2.4 0 0 1-1.1 3.7 2.51 2.51 0 0 1 .03 1.1", "m13 12 4-4", "M10.9 7.25A3.99 3.99 0 0 0 4 10c0 .73.2 1.41.54 2"),
        "soup" to listOf("M12 21a9 9 0 0 0 9-9H3a9 9 0 0 0 9 9Z", "M7 21h10", "M19.5 12 22 6", "M16.25 3c.27.1.8.53.75 1.36-.06.83-.93 1.2-1 2.02-.05.78.34 1.24.73 1.62", "M11.25 3c.27.1.8.53.74 1.36-.05.83-.93 1.2-.98 2.02-.06.78.33 1.24.72 1.62", "M6.25 3c.27.1.8.53.75 1.36-.06.83-.93 1.2-1 2.02-.05.78.34 1.24.74 1.62"),
        "fish" to listOf("M6.5 12c.94-3.46 4.94-6 8.5-6 3.56 0 6.06 2.54 7 6-.94 3.47-3.44 6-7 6s-7.56-2.53-8.5-6Z", "M18 12v.5", "M16 17.93a9.77 9.77 0 0 1 0-11.86", "M7 10.67C7 8 5.58 5.97 2.73 5.5c-1 1.5-1 5 .23 6.5-1.24 1.5-1.24 5-.23 6.5C5.58 18.03 7 16 7 13.33", "M10.46 7.26C10.2 5.88 9.17 4.24 8 3h5.8a2 2 0 0 1 1.98 1.67l.23 1.4", "m16.01 17.93-.23 1.4A2 2 0 0 1 13.8 21H9.5a5.96 5.96 0 0 0 1.49-3.98"),
        "drumstick" to listOf("M15.4 15.63a7.875 6 135 1 1 6.23-6.23 4.5 3.43 135 0 0-6.23 6.23", "m8.29 12.71-2.6 2.6a2.5 2.5 0 1 0-1.65 4.65A2.5 2.5 0 1 0 8.7 18.3l2.59-2.59"),
        "beef" to listOf("M10 8.5a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0Z", "M12.5 2a6.5 6.5 0 0 0-6.22 4.6c-1.1 3.13-.78 3.9-3.18 6.08A3 3 0 0 0 5 18c4 0 8.4-1.8 11.4-4.3A6.5 6.5 0 0 0 12.5 2Z", "m18.5 6 2.19 4.5a6.48 6.48 0 0 1 .31 2 6.49 6.49 0 0 1-2.6 5.2C15.4 20.2 11 22 7 22a3 3 0 0 1-2.68-1.66L2.4 16.5"),
        "egg-fried" to listOf("M8 12.5a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0Z", "M3 8c0-3.5 2.5-6 6.5-6 5 0 4.83 3 7.5 5s5 2 5 6c0 4.5-2.5 6.5-7 6.5-2.5 0-2.5 2.5-6 2.5s-7-2-7-5.5c0-3 1.5-3 1.5-5C3.5 10 3 9 3 8Z"),
        // Bakery, dessert & snacks
        "croissant" to listOf("m4.6 13.11 5.79-3.21c1.89-1.05 4.79 1.78 3.71 3.71l-3.22 5.81C8.8 23.16.79 15.23 4.6 13.11Z", "m10.5 9.5-1-2.29C9.2 6.48 8.8 6 8 6H4.5C2.79 6 2 6.5 2 8.5a7.71 7.71 0 0 0 2 4.83", "M8 6c0-1.55.24-4-2-4-2 0-2.5 2.17-2.5 4", "m14.5 13.5 2.29 1c.73.3 1.21.7 1.21 1.5v3.5c0 1.71-.5 2.5-2.5 2.5a7.71 7.71 0 0 1-4.83-2", "M18 16c1.55 0 4-.24 4 2 0 2-2.17 2.5-4 2.5"),
        "ice-cream-cone" to listOf("m7 11 4.08 10.35a1 1 0 0 0 1.84 0L17 11", "M17 7A5 5 0 0 0 7 7", "M17 7a2 2 0 0 1 0 4H7a2 2 0 0 1 0-4"),
        "cake-slice" to listOf("M7 7a2 2 0 1 0 4 0a2 2 0 1 0 -4 0Z", "M7.2 7.9 3 11v9c0 .6.4 1 1 1h16c.6 0 1-.4 1-1v-9c0-2-3-6-7-8l-3.6 2.6", "M16 13H3", "M16 17H3"),
        "cookie" to listOf("M12 2a10 10 0 1 0 10 10 4 4 0 0 1-5-5 4 4 0 0 1-5-5", "M8.5 8.5v.01", "M16 15.5v.01", "M12 12v.01", "M11 17v.01", "M7 14v.01"),
        // Health & safety
        "leaf" to listOf("M11 20A7 7 0 0 1 9.8 6.1C15.5 5 17 4.48 19 2c1 2 2 4.18 2 8 0 5.5-4.78 10-10 10Z", "M2 21c0-3 1.85-5.36 5.08-6C9.5 14.52 12 13 13 12"),
        "baby" to listOf("M9 12h.01", "M15 12h.01", "M10 16c.5.3 1.2.5 2 .5s1.5-.2 2-.5", "M19 6.3a9 9 0 0 1 1.8 3.9 2 2 0 0 1 0 3.6 9 9 0 0 1-17.6 0 2 2 0 0 1 0-3.6A9 9 0 0 1 12 3c2 0 3.5 1.1 3.5 2.5s-.9 2.5-2 2.5c-.8 0-1.5-.4-1.5-1"),
        "cigarette" to listOf("M17 12H3a1 1 0 0 0-1 1v2a1 1 0 0 0 1 1h14", "M18 8c0-2.5-2-2.5-2-5", "M21 16a1 1 0 0 0 1-1v-2a1 1 0 0 0-1-1", "M22 8c0-2.5-2-2.5-2-5", "M7 12v4"),
        // Tools & vessels
        "utensils" to listOf("M3 2v7c0 1.1.9 2 2 2h4a2 2 0 0 0 2-2V2", "M7 2v20", "M21 15V2a5 5 0 0 0-5 5v6c0 1.1.9 2 2 2h3Zm0 0v7"),
        "cooking-pot" to listOf("M2 12h20", "M20 12v8a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2v-8", "m4 8 16-4", "m8.86 6.78-.45-1.81a2 2 0 0 1 1.45-2.43l1.94-.48a2 2 0 0 1 2.43 1.46l.45 1.8"),
        "chef-hat" to listOf("M17 21a1 1 0 0 0 1-1v-5.35c0-.457.316-.844.727-1.041a4 4 0 0 0-2.134-7.589 5 5 0 0 0-9.186 0 4 4 0 0 0-2.134 7.588c.411.198.727.585.727 1.041V20a1 1 0 0 0 1 1Z", "M6 17h12"),
        // Regional, deli & more foods
        "ham" to listOf("M13.144 21.144A7.274 10.445 45 1 0 2.856 10.856", "M13.144 21.144A7.274 4.365 45 0 0 2.856 10.856a7.274 4.365 45 0 0 10.288 10.288", "M16.565 10.435 18.6 8.4a2.501 2.501 0 1 0 1.65-4.65 2.5 2.5 0 1 0-4.66 1.66l-2.024 2.025", "m8.5 16.5-1-1"),
        "wheat" to listOf("M2 22 16 8", "M3.47 12.53 5 11l1.53 1.53a3.5 3.5 0 0 1 0 4.94L5 19l-1.53-1.53a3.5 3.5 0 0 1 0-4.94Z", "M7.47 8.53 9 7l1.53 1.53a3.5 3.5 0 0 1 0 4.94L9 15l-1.53-1.53a3.5 3.5 0 0 1 0-4.94Z", "M11.47 4.53 13 3l1.53 1.53a3.5 3.5 0 0 1 0 4.94L13 11l-1.53-1.53a3.5 3.5 0 0 1 0-4.94Z", "M20 2h2v2a4 4 0 0 1-4 4h-2V6a4 4 0 0 1 4-4Z", "M11.47 17.47 13 19l-1.53 1.53a3.5 3.5 0 0 1-4.94 0L5 19l1.53-1.53a3.5 3.5 0 0 1 4.94 0Z", "M15.47 13.47 17 15l-1.53 1.53a3.5 3.5 0 0 1-4.94 0L9 15l1.53-1.53a3.5 3.5 0 0 1 4.94 0Z", "M19.47 9.47 21 11l-1.53 1.53a3.5 3.5 0 0 1-4.94 0L13 11l1.53-1.53a3.5 3.5 0 0 1 4.94 0Z"),
        "rakija" to listOf("M10.15 2c.45.26.6.78.6 1.3C10.75 12 7 14 7 18.5c0 2.1 1.57 3.5 3.5 3.5h3c1.93 0 3.5-1.4 3.5-3.5C17 14 13.25 12 13.25 3.3c0-.52.15-1.04.6-1.3", "M7.35 17h9.3"),
        "hamburger" to listOf("M4 10c0-3.3 3.6-6 8-6s8 2.7 8 6Z", "M3.5 12.5c1.4 0 1.4 1 2.83 1s1.42-1 2.84-1 1.41 1 2.83 1 1.42-1 2.83-1 1.42 1 2.84 1 1.41-1 2.83-1", "M5.25 15h13.5a1.5 1.5 0 0 1 0 3H5.25a1.5 1.5 0 0 1 0-3Z", "M4 20h16a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2Z"),
        "pancakes" to listOf("M3 7.3a9 2.6 0 1 0 18 0a9 2.6 0 1 0 -18 0Z", "M3 7.3c-.8.94-.8 2.81 0 3.75-.8.94-.8 2.81 0 3.75-.8.94-.8 2.81 0 3.75", "M21 7.3c.8.94.8 2.81 0 3.75.8.94.8 2.81 0 3.75.8.94.8 2.81 0 3.75", "M3 11.05a9 2.6 0 0 0 5.8 2.43m2.6.16a9 2.6 0 0 0 9.6-2.59", "M3 14.8a9 2.6 0 0 0 18 0", "M3 18.55a9 2.6 0 0 0 18 0", "M8.8 9.83v5.15a1.3 1.3 0 0 0 2.6 0V9.99", "m12.2 5.8 2.6 1.15-2.6 1.15-2.6-1.15Z"),
        "tortilla" to listOf("M11.23 4.43 5.15 10.51a5.9 5.9 0 0 0 8.34 8.34l6.08-6.08", "M11.23 4.43a5.9 2.95 45 0 1 8.34 8.34 5.9 2.95 45 0 1-8.34-8.34Z", "m7.98 7.68.18.65-.38 2.69 2.08 1.27 1.05 2.66 2.88.46 1.08 1.24 1.45-.63", "M11.78 4.07q2.95-1.88 2.64.29 3.33-.88 3.07 2.15 3.03-.26 2.15 3.07 2.17-.31.29 2.64"),
        "pasta" to listOf("M3 14l18 0a9 7 0 0 1 -18 0Z", "M5.5 14c.3 -2.4 1.6 -3.6 3.2 -3.2c1.2 -1.6 3.2 -1.8 4.6 -.4c1.6 -.8 3.6 .2 4.2 3.6", "M8.5 14c.4 -1.2 1.3 -1.6 2.3 -1.2M12.5 14c.5 -1.4 1.6 -1.9 2.6 -1.1", "M15.5 10.5L19 3.5M18 3l2 1"),
        "grill" to listOf("M3 10l18 0", "M4 10a8 6 0 0 0 16 0", "M7.6 14.6L5.5 20.5M16.4 14.6l2.1 5.9M12 16l0 4.5", "M8 7c1 -1 0 -2 1 -3.5M12 7c1 -1 0 -2 1 -3.5M16 7c1 -1 0 -2 1 -3.5"),
        "burek" to listOf("M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0Z", "M3.5 12H1.5M22.5 12h-2", "M12 12a1.4 1.4 0 0 1-2.8 0 2.8 2.8 0 0 1 5.6 0 4.2 4.2 0 0 1-8.4 0 5.6 5.6 0 0 1 11.2 0"),
        "bread" to listOf("M3 14.25C3 9.55 7 5.75 12 5.75s9 3.8 9 8.5l0 2a2 2 0 0 1 -2 2L5 18.25a2 2 0 0 1 -2 -2Z", "M8 9.25l1.6 2.3M11.4 8.25l1.6 2.3M14.8 9.25l1.6 2.3"),
        "whisky" to listOf("M5 4l14 0l-1.6 14.3a2 2 0 0 1 -2 1.7L8.6 20a2 2 0 0 1 -2 -1.7Z", "M5.95 12.5l12.1 0", "M9.2 10l3 -1.2l1.2 3l-3 1.2Z"),
        "energy-drink" to listOf("M7 5a5 2 0 1 0 10 0a5 2 0 1 0 -10 0Z", "M7 5v14a5 2 0 0 0 10 0V5", "m13 8.5-3 4.5h4l-3 4.5"),
        "cloche" to listOf("M1.5 17.5h21", "M3.5 17.5a8.5 8.5 0 0 1 17 0", "M12 9V7M10.5 6.5h3", "M7 15a5 5 0 0 1 2.8-3.6"),
        "fries" to listOf("M5 11c2 1.3 4.5 2 7 2s5-.7 7-2l-1.6 9.2a1 1 0 0 1-1 .8H7.6a1 1 0 0 1-1-.8Z", "M7.6 11.9 7 5M10.2 12.6V3.5M13.8 12.6l.2-8.6M16.4 11.9 17 5.5"),
        "rice" to listOf("M2.5 11h19a9.5 8 0 0 1-19 0Z", "M5 11a7 5.5 0 0 1 14 0", "m9 8.2.6.5M12 6.6v.7M15 8.2l-.6.5M10.6 9.6h.01M13.6 9.8h.01"),
        "champagne" to listOf("M1.72 5.27l3.91 -.83l1.25 5.87a2 2 -12 0 1 -3.91 .83ZM5.34 12.67l1.66 7.83M4.55 21.02l4.89 -1.04", "M18.37 4.43l3.91 .83l-1.25 5.87a2 2 12 0 1 -3.91 -.83ZM18.66 12.67l-1.66 7.83M14.55 19.98l4.89 1.04", "M12 5l0 -2M10.2 5.9L9 4.7M13.8 5.9L15 4.7"),
        "cheese" to listOf("M2.5 13L13 5l8.5 8l0 5a1 1 0 0 1 -1 1l-17 0a1 1 0 0 1 -1 -1Z", "M2.5 13l19 0", "M5.8 16.1a1.2 1.2 0 1 0 2.4 0a1.2 1.2 0 1 0 -2.4 0Z", "M11.6 16.4a0.9 0.9 0 1 0 1.8 0a0.9 0.9 0 1 0 -1.8 0Z", "M15.9 15.8a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0Z"),
        "sauce" to listOf("M11 2h2v2.5M9.5 4.5h5l.8 2.5H8.7Z", "M8.5 7h7l.5 2v11a1.5 1.5 0 0 1-1.5 1.5h-6A1.5 1.5 0 0 1 8 20V9Z", "M8 12.5h8v5H8"),
    )

    /** Vectors built so far, keyed by icon key; guarded by its own monitor. */
    private val built = HashMap<String, ImageVector>()

    /**
     * Returns false for null and for any string absent from paths, even one that appears in keys
     * or labels. It reads the same map that vector reads, and every value in paths is a non-null
     * list, so a true result means vector will return a non-null icon for that key. For example,
     * isKnown("coffee") is true while isKnown(null) and isKnown("") are false.
     */
    fun isKnown(key: String?): Boolean = key != null && paths.containsKey(key)

    /**
     * Builds each icon once: the first call for a key parses its path strings and stores the
     * result in built, and each later call for that key returns that same ImageVector instance.
     * For example, two calls with "wine" parse its four path strings only once and yield identical
     * objects. A call with a key such as "tea", which has no path data, returns null on every call
     * and stores nothing.
     */
    fun vector(key: String): ImageVector? {
        // The lookup happens before the lock is taken. Unknown keys therefore return null without
        // waiting on other callers and never enter the cache, so built can only ever hold keys
        // that paths also has. paths is a read-only map that is never modified after the object is
        // initialised, so reading it outside the lock needs no guard.
        val ds = paths[key] ?: return null
        // HashMap gives no guarantees under concurrent access, so every read and write of built
        // happens inside this block if vector is called from more than one thread. Holding the
        // lock across the whole getOrPut makes the check and the insert one step, so two first
        // calls for the same key produce only one vector. The trade-off is that while one key is
        // being built, lookups of all other keys wait until it finishes.
        return synchronized(built) {
            // getOrPut evaluates the builder lambda only when key is absent from built. It then
            // stores the lambda's result under key before returning it, so the parsing below runs
            // at most once per key for the lifetime of the object.
            built.getOrPut(key) {
                // Default size and viewport are both 24, so at natural size one path unit maps to
                // one dp. Drawn at 48.dp, each unit becomes 2 dp, and the 2f stroke width, which
                // is measured in viewport units, becomes a 4 dp line. The path data is written for
                // this 24×24 view, so changing the viewport numbers without rescaling the paths
                // would crop or shrink the drawings. The key is reused as the vector's name.
                ImageVector.Builder(key, 24.dp, 24.dp, 24f, 24f).apply {
                    // Each string in the list becomes its own path, added in list order, so later
                    // strings are drawn over earlier ones. For example, "martini" yields three
                    // paths and "wheat" yields eight. A single string may still hold several
                    // subpaths joined by extra move commands, as in the "fries" and "champagne"
                    // entries, and these render as one path with a shared style.
                    for (d in ds) {
                        // Every path gets the same style: a black stroke 2 units wide with round
                        // caps and joins. No fill is passed, so closed shapes are drawn only as
                        // outlines. Round caps are also what make near-zero-length segments
                        // visible, such as the "v.01" pieces in "cookie" and "baby": each one is
                        // drawn as a small dot about as wide as the stroke.
                        addPath(
                            pathData = addPathNodes(d),
                            stroke = SolidColor(Color.Black),
                            strokeLineWidth = 2f,
                            strokeLineCap = StrokeCap.Round,
                            strokeLineJoin = StrokeJoin.Round,
                        )
                    }
                }.build()
            }
        }
    }
}
