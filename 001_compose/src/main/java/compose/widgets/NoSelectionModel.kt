package compose.widgets

/**
 * A [ListSelectionModel] for views where no row selection is desired.  Attempting to select
 * items yields no effect.
 */
object NoSelectionModel : ListSelectionModel {
    override val focusedIndex: Int? = null
    override fun isIndexSelected(index: Int) = false
    override fun selectIndex(index: Int) {}
    override fun deselectIndex(index: Int) {}
    override fun selectPrevious() = false
    override fun selectNext() = false
    override fun selectFirst() = false
    override fun selectLast() = false
    override fun selectPreviousPage(itemsInPage: Int) = false
    override fun selectNextPage(itemsInPage: Int) = false
}
