package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

/**
 * The group a category belongs to. Constant names match the wire strings; Gson yields null for
 * unrecognised values.
 */
enum class CategoryType {
    @SerializedName("DRINKS") DRINKS,
    @SerializedName("FOOD") FOOD,
    @SerializedName("OTHER") OTHER;

    val displayName: String
        get() = when (this) {
            DRINKS -> "Piće"
            FOOD -> "Hrana"
            OTHER -> "Ostalo"
        }

    companion object {
        /** The order in which groups are listed: drinks, food, other. */
        val displayOrder: List<CategoryType> = listOf(DRINKS, FOOD, OTHER)
    }
}
