package compose.widgets

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import compose.input.onKeyShortcut

/**
 * The selection of a list's items by index, and the focused item. The select functions that move
 * the selection return whether it changed.
 */
interface ListSelectionModel {
    val focusedIndex: Int?
    fun isIndexSelected(index: Int): Boolean
    fun selectIndex(index: Int)
    fun deselectIndex(index: Int)
    fun selectPrevious(): Boolean
    fun selectNext(): Boolean
    fun selectFirst(): Boolean
    fun selectLast(): Boolean
    fun selectPreviousPage(itemsInPage: Int): Boolean
    fun selectNextPage(itemsInPage: Int): Boolean
}

/**
 * Construct a [SingleItemSelectionModel].
 */
fun singleItemSelectionModel(
    initialSelectedIndex: Int? = null,
    minSelectableIndex: Int = 0,
    maxSelectableIndex: Int = Integer.MAX_VALUE
) = object : SingleItemSelectionModel(initialSelectedIndex) {
    // Taking the bounds as overrides means each object keeps the values it was built with.
    override val minSelectableIndex = minSelectableIndex
    override val maxSelectableIndex = maxSelectableIndex
}

/**
 * Allow the user to move the selected item with the arrow, Home and End keys, and with
 * Page Up/Page Down when [itemsInPage] is given.  [onPreview] is passed on to each key shortcut.
 */
fun Modifier.moveSelectionWithKeys(
    selectionModel: ListSelectionModel,
    itemsInPage: (() -> Int)? = null,
    onPreview: Boolean = false
) = this
    .onKeyShortcut(Key.DirectionUp, onPreview = onPreview) { selectionModel.selectPrevious() }
    .onKeyShortcut(Key.DirectionDown, onPreview = onPreview) { selectionModel.selectNext() }
    .onKeyShortcut(Key.MoveHome, onPreview = onPreview) { selectionModel.selectFirst() }
    .onKeyShortcut(Key.MoveEnd, onPreview = onPreview) { selectionModel.selectLast() }
    .then(
        if (itemsInPage == null) Modifier else Modifier
            .onKeyShortcut(Key.PageUp, onPreview = onPreview) {
                // The page size is read at each key press, so it follows the current layout.
                selectionModel.selectPreviousPage(itemsInPage())
            }
            .onKeyShortcut(Key.PageDown, onPreview = onPreview) {
                selectionModel.selectNextPage(itemsInPage())
            }
    )

/**
 * One less than the number of visible items, so 10 visible rows give 9. With nothing laid out the
 * result is -1.
 */
fun LazyListState.itemsInPage(): Int =
    layoutInfo.visibleItemsInfo.size - 1
