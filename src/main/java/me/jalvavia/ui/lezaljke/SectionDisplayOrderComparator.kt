/*
 * Orders sections from lowest to highest display order when used to sort them.
 */
package me.jalvavia.ui.lezaljke

import me.jalvavia.data.model.table.Section

/** Sorts sections by [Section.displayOrder]. */
class SectionDisplayOrderComparator : Comparator<Section> {
    /**
     * compareValues puts a null displayOrder first, if that field allows null.
     */
    override fun compare(o1: Section, o2: Section): Int = compareValues(o1.displayOrder, o2.displayOrder)
}
