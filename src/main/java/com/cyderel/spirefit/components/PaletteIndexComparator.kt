/*
 * Orders Theme.Palette values by ascending index, so sorting follows index order.
 */
package com.cyderel.spirefit.components

import kotlin.comparisons.compareValues

class PaletteIndexComparator : Comparator<Theme.Palette> {
    override fun compare(a: Theme.Palette, b: Theme.Palette): Int = compareValues(a.index, b.index)
}
