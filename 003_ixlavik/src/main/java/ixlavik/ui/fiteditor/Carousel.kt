/*
 * Moves one step forward or back from a given item in a fixed list, stopping at either end rather
 * than wrapping.
 */
package ixlavik.ui.fiteditor

import ixlavik.utils.AppBugException

class Carousel<T>(val items: List<T>) {
    /**
     * Throws AppBugException when the item is not in the list.
     */
    private fun indexOf(current: T): Int {
        val currentIndex = items.indexOf(current)
        if (currentIndex == -1) {
            throw AppBugException("Can't find item $current in carousel")
        }

        return currentIndex
    }

    fun next(current: T): T {
        val currentIndex = indexOf(current)
        // Clamped at the end: with three items, next of index 2 stays at index 2.
        return items[(currentIndex + 1).coerceAtMost(items.lastIndex)]
    }

    fun prev(current: T): T {
        val currentIndex = indexOf(current)
        return items[(currentIndex - 1).coerceAtLeast(0)]
    }

    operator fun contains(item: T): Boolean = item in items
}
