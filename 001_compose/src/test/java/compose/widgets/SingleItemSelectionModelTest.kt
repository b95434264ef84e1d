/*
 * Tests singleItemSelectionModel within bounds: moving from no selection, clamping of single
 * steps, pages and direct selection, an empty range, and deselection that keeps the focus.
 */
package compose.widgets

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SingleItemSelectionModelTest {

    @Test
    fun `moves within the bounds and clamps at them`() {
        val model = singleItemSelectionModel(minSelectableIndex = 2, maxSelectableIndex = 5)
        // With nothing selected, selectNext starts at the lower bound, 2.
        assertTrue(model.selectNext())
        assertEquals(2, model.selectedIndex)
        // A page of 10 from 2 is clamped to the upper bound, 5.
        assertTrue(model.selectNextPage(10))
        assertEquals(5, model.selectedIndex)
        assertFalse(model.selectNext())
        model.selectIndex(9)
        assertEquals(5, model.selectedIndex)
        // From 5, a page of 2 back gives 3; the next page of 10 back is clamped to 2.
        assertTrue(model.selectPreviousPage(2))
        assertEquals(3, model.selectedIndex)
        assertTrue(model.selectPreviousPage(10))
        assertEquals(2, model.selectedIndex)
        assertTrue(model.selectLast())
        assertEquals(5, model.focusedIndex)

        val fromNothing = singleItemSelectionModel(minSelectableIndex = 2, maxSelectableIndex = 5)
        // With nothing selected, selectPrevious starts at the upper bound, 5.
        assertTrue(fromNothing.selectPrevious())
        assertEquals(5, fromNothing.selectedIndex)

        val unbounded = singleItemSelectionModel(initialSelectedIndex = Int.MAX_VALUE - 1)
        // Int.MAX_VALUE - 1 plus a page of 5 must stop at Int.MAX_VALUE rather than overflow.
        unbounded.selectNextPage(5)
        assertEquals(Int.MAX_VALUE, unbounded.selectedIndex)
    }

    @Test
    fun `an empty range selects nothing and deselecting keeps the focus`() {
        // A maximum of -1 leaves nothing selectable, so both moves fail.
        val empty = singleItemSelectionModel(maxSelectableIndex = -1)
        assertFalse(empty.selectNext())
        assertFalse(empty.selectPrevious())
        assertNull(empty.selectedIndex)

        val model = singleItemSelectionModel(initialSelectedIndex = 3)
        // Deselecting an index that is not selected changes nothing.
        model.deselectIndex(1)
        assertTrue(model.isIndexSelected(3))
        model.deselectIndex(3)
        assertNull(model.selectedIndex)
        assertEquals(3, model.focusedIndex)
    }
}
