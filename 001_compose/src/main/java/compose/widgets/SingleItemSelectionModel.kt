/*
 * Keeps one selected index and a focused index as Compose state. Direct selection ignores indices
 * outside the selectable range; step, page, first and last moves clamp to it and go through one
 * helper that reports whether the selection changed and moves focus along. Deselecting clears the
 * selection yet still moves focus.
 */
package compose.widgets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.max

/**
 * An implementation of [ListSelectionModel] helper class for selecting a single item from a list.
 */
public abstract class SingleItemSelectionModel(
    initialSelectedIndex: Int? = null
) : ListSelectionModel {
    /**
     * Null means nothing is selected.
     */
    public var selectedIndex: Int? by mutableStateOf<Int?>(initialSelectedIndex)
        protected set
    override var focusedIndex: Int? by mutableStateOf<Int?>(initialSelectedIndex)
        protected set

    /**
     * Subclasses narrow this range; with the defaults, selectLast picks Int.MAX_VALUE.
     */
    public open val minSelectableIndex: Int get() = 0
    public open val maxSelectableIndex: Int get() = Int.MAX_VALUE

    override fun isIndexSelected(index: Int): Boolean {
        return index == selectedIndex
    }

    override fun selectIndex(index: Int) {
        if (index >= minSelectableIndex && index <= maxSelectableIndex) {
            selectIndexImpl(index)
        }
    }

    override fun deselectIndex(index: Int) {
        if (selectedIndex == index) {
            selectedIndex = null
        }
        // Focus moves here even when the index was not the selected one.
        focusedIndex = index
    }

    /**
     * Returns false when the index is already selected; a null index clears the selection but
     * leaves focus where it was.
     */
    private fun selectIndexImpl(index: Int?): Boolean {
        if (index == selectedIndex) {
            return false
        }
        selectedIndex = index
        if (index != null) {
            focusedIndex = index
        }
        return true
    }

    override fun selectPrevious(): Boolean = selectIndexImpl(previousIndex(selectedIndex, 1))
    override fun selectNext(): Boolean = selectIndexImpl(nextIndex(selectedIndex, 1))
    override fun selectFirst(): Boolean = selectIndexImpl(minSelectableIndex)
    override fun selectLast(): Boolean = selectIndexImpl(maxSelectableIndex)
    override fun selectPreviousPage(itemsInPage: Int): Boolean = selectIndexImpl(previousIndex(selectedIndex, itemsInPage))
    override fun selectNextPage(itemsInPage: Int): Boolean = selectIndexImpl(nextIndex(selectedIndex, itemsInPage))

    private fun isEmpty(): Boolean = maxSelectableIndex < minSelectableIndex
    protected open fun previousIndex(selectedIndex: Int?, offset: Int): Int? {
        return if (selectedIndex == null) {
            // Select something when there's no selection
            if (isEmpty()) null else maxSelectableIndex
        } else {
            // Clamped at the minimum, e.g. selected 2, offset 5, minimum 0 gives 0.
            max(selectedIndex - offset, minSelectableIndex)
        }
    }
    protected open fun nextIndex(selectedIndex: Int?, offset: Int): Int? {
        return if (selectedIndex == null) {
            // Select something when there's no selection
            if (isEmpty()) null else minSelectableIndex
        } else {
            // Comparing the gap avoids overflowing selectedIndex + offset near Int.MAX_VALUE; e.g.
            // maximum 9, selected 7, offset 5 gives gap 2, so 9.
            if (maxSelectableIndex - selectedIndex < offset) {
                maxSelectableIndex
            } else {
                selectedIndex + offset
            }
        }
    }
}
