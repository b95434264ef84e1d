/*
 * Lays out a whole fit as one keyboard-navigable grid and gives every row what it needs to edit
 * the fit. FitEditor keeps the undo queue, the selection model and the temp fitting scope, all
 * keyed on the fit, and hands them to rows through composition locals. FitEditorRows then composes
 * each section in a fixed order, each taking the next free row index and returning how many rows
 * it used. The resulting row count and title rows are written into the selection model on every
 * composition, so key handlers always move over the current layout. An edit can ask for the next
 * row through LocalSelectNextRow, and the move happens after the rows recompose.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.onKeyShortcut
import compose.utils.LocalKeyShortcutsManager
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import compose.widgets.SingleItemSelectionModel

import eve.data.ModuleSlotType

import ixlavik.TempFittingScope
import ixlavik.fitting.Fit

/**
 * The number of columns of the fit editor: item state, name, power, CPU, range and effect.
 */
internal const val FitEditorColumnCount = 6

/**
 * One width per column, in the order of the header row; the list must keep FitEditorColumnCount
 * entries, and only the name column is given no fixed width.
 */
private val FitEditorColumnWidths: List<Dp> = listOf(28.dp, Dp.Unspecified, 64.dp, 64.dp, 180.dp, 120.dp)

/**
 * The fit of the fit editor the composable is in.
 */
val LocalFit = staticCompositionLocalOf<Fit> { error("No fit provided") }

/**
 * Moves the selection of the fit editor the composable is in to the next row, once the rows show
 * the edit made with it.
 */
internal val LocalSelectNextRow = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Undo and redo use the same key and differ only in whether Shift is part of the modifier matcher.
 */
private val UndoShortcut = KeyShortcut(Key.Z, KeyboardModifierMatcher.Command)

private val RedoShortcut = KeyShortcut(Key.Z, KeyboardModifierMatcher.CommandShift)

/**
 * The editor of [fit]: one grid with a column header row and then, section by section, a title
 * row and the rows of the fit's slots. Up and Down (and Tab) move the selected row, Page Up and
 * Page Down move to the previous and next section, Home and End to the first and last row; the
 * selected row is edited in place. Ctrl+Z undoes the last edit and Ctrl+Shift+Z redoes it.
 */
@Composable
fun FitEditor(fit: Fit, modifier: Modifier = Modifier) {
    // The undo queue launches its actions in this scope, which Compose cancels when the editor
    // leaves the composition, taking any still-queued actions with it.
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the fit, so opening another fit starts with an empty history and no selection, and
    // the old fit's edits are never undone against the new one.
    val undoRedoQueue = remember(fit) { FitEditorUndoRedoQueue(coroutineScope) }
    val selectionModel = remember(fit) { FitEditorSelectionModel() }

    // The temp fit mirrors the fit's subsystems, implants and rigs, for the needs of suggested
    // modules.
    val tempFittingScopeProvider by produceState<TempFittingScopeProvider?>(null, fit) {
        // Creating the temp fitting scope suspends, so the provider is null until it finishes, and
        // module suggestions shown meanwhile have no power or CPU needs. A new fit discards the
        // old provider and creates another.
        value = TempFittingScopeProvider(fit, TempFittingScope.create(fit.ship.type))
    }
    // Called on every recomposition of the editor once the provider exists; while it is null the
    // call is skipped.
    tempFittingScopeProvider?.markIfNeedsUpdating()
    // Remembered so the same lambda instance is provided each time, since a new instance in a
    // static composition local would recompose every row that reads it. The flag is snapshot
    // state, so setting it recomposes FitEditorRows, where the move is made.
    val selectNextRow = remember(selectionModel) { { selectionModel.selectNextPending = true } }

    val keyShortcutsManager = LocalKeyShortcutsManager.current
    // Keyed on the manager and the queue so the shortcuts are registered again if either changes.
    // The references are kept in vals because each evaluation of undoRedoQueue::undo makes a new
    // function object, and unregister must get the one register got.
    DisposableEffect(keyShortcutsManager, undoRedoQueue) {
        val undo = undoRedoQueue::undo
        val redo = undoRedoQueue::redo
        // Without a shortcuts manager in scope, undo and redo have no keyboard shortcut.
        keyShortcutsManager?.register(UndoShortcut, undo)
        keyShortcutsManager?.register(RedoShortcut, redo)
        onDispose {
            keyShortcutsManager?.unregister(UndoShortcut, undo)
            keyShortcutsManager?.unregister(RedoShortcut, redo)
        }
    }

    // Every section and row below reads these locals; LocalFit and LocalFitEditorUndoRedoQueue
    // throw when read outside this provider.
    CompositionLocalProvider(
        LocalFit provides fit,
        LocalFitEditorUndoRedoQueue provides undoRedoQueue,
        LocalTempFittingScopeProvider provides tempFittingScopeProvider,
        LocalSelectNextRow provides selectNextRow,
    ) {
        SimpleGrid(
            columnWidths = FitEditorColumnWidths,
            rowSelectionModel = selectionModel,
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .fillMaxWidth()
                .onKeyShortcut(FitEditorKeyShortcuts.SelectPrevRow) { selectionModel.selectPrevious() }
                .onKeyShortcut(FitEditorKeyShortcuts.SelectNextRow) { selectionModel.selectNext() }
                .onKeyShortcut(FitEditorKeyShortcuts.SelectionPrevSection) { selectionModel.selectPrevSection() }
                .onKeyShortcut(FitEditorKeyShortcuts.SelectionNextSection) { selectionModel.selectNextSection() }
                .onKeyShortcut(FitEditorKeyShortcuts.SelectionFirst) { selectionModel.selectFirstSlot() }
                .onKeyShortcut(FitEditorKeyShortcuts.SelectionLast) { selectionModel.selectLastSlot() }
                .tacticalModeKeyShortcuts(fit, undoRedoQueue),
        ) {
            FitEditorRows(fit, selectionModel)
        }
    }
}

/**
 * The rows of the grid: the column headers, then each section that has rows.
 */
@Composable
private fun GridScope.FitEditorRows(fit: Fit, selectionModel: FitEditorSelectionModel) {
    // Row 0 is always the header, which is why the selection model's lowest selectable index is 1.
    row(0, content = FitEditorComposableSingletons.ColumnHeadersRow)

    // titleRows collects each section's first row index; rowIndex is the next free index, one past
    // the rows placed so far.
    val titleRows = mutableListOf<Int>()
    var rowIndex = 1
    // Each section starts with its title row, unless it has no rows at all.
    fun placed(sectionRowCount: Int) {
        // With rowIndex 1, a section returning 0 records nothing and leaves rowIndex at 1; one
        // returning 9 records title row 1 and moves rowIndex to 10.
        if (sectionRowCount > 0) titleRows += rowIndex
        rowIndex += sectionRowCount
    }
    // Each section gets the current rowIndex as its first row, and isFirst while no earlier
    // section has placed rows, so the calls must stay in this order and each count must include
    // the section's title row.
    placed(SubsystemSection(rowIndex, titleRows.isEmpty(), fit))
    placed(TacticalModeSection(rowIndex, titleRows.isEmpty(), fit))
    // The racks appear in the declaration order of ModuleSlotType's entries.
    for (slotType in ModuleSlotType.entries) {
        placed(ModuleSection(rowIndex, titleRows.isEmpty(), fit, slotType))
    }
    placed(DroneSection(rowIndex, titleRows.isEmpty(), fit))
    placed(ImplantSection(rowIndex, titleRows.isEmpty(), fit))
    placed(BoosterSection(rowIndex, titleRows.isEmpty(), fit))
    placed(CargoSection(rowIndex, titleRows.isEmpty(), fit))
    placed(CommandEffectSection(rowIndex, titleRows.isEmpty(), fit))
    placed(HostileEffectSection(rowIndex, titleRows.isEmpty(), fit))
    placed(FriendlyEffectSection(rowIndex, titleRows.isEmpty(), fit))

    // rowCount is one past the last row index: rows 0 through 20 give 21 and a highest selectable
    // index of 20. These fields are not snapshot state; they are rewritten on every composition
    // before any key handler reads them.
    selectionModel.rowCount = rowIndex
    selectionModel.titleRows = titleRows
    if (selectionModel.selectNextPending) {
        // SideEffect runs after this composition is applied, so selectNext moves over the row
        // count and title rows just written, including rows the edit added. The flag is cleared
        // first so the move is made only once.
        SideEffect {
            selectionModel.selectNextPending = false
            selectionModel.selectNext()
        }
    }
}

/**
 * The selection of one row of the fit editor. The header row and the section title rows are
 * never selected.
 */
private class FitEditorSelectionModel : SingleItemSelectionModel() {

    /**
     * With no rows besides the header it is 1, and no row can be selected.
     */
    var rowCount: Int = 0

    /**
     * The indices of the section title rows, in increasing order.
     */
    var titleRows: List<Int> = emptyList()

    /**
     * Whether to select the next row once the rows are laid out again.
     */
    var selectNextPending: Boolean by mutableStateOf(false)

    override val minSelectableIndex: Int
        get() = 1

    override val maxSelectableIndex: Int
        get() = rowCount - 1

    /**
     * A slot row lies within 1..rowCount-1 and is not a section title.
     */
    private fun isSlotRow(index: Int) = (index in minSelectableIndex..maxSelectableIndex) && (index !in titleRows)

    /**
     * Requests for the header, a title row or an index outside the rows are ignored, and the
     * selection stays as it was.
     */
    override fun selectIndex(index: Int) {
        if (isSlotRow(index)) super.selectIndex(index)
    }

    /**
     * Skips back over title rows; the selection stays if there is no slot row before it.
     */
    override fun previousIndex(selectedIndex: Int?, offset: Int): Int? {
        // Walks down from the base class's candidate to the nearest slot row. With titleRows [1,
        // 10], a candidate of 10 gives 9; a candidate of 1 is a title with no slot row below, so
        // the current selection is returned.
        var index = super.previousIndex(selectedIndex, offset) ?: return null
        while ((index > minSelectableIndex) && !isSlotRow(index)) index--
        return if (isSlotRow(index)) index else selectedIndex
    }

    /**
     * Skips forward over title rows; the selection stays if there is no slot row after it.
     */
    override fun nextIndex(selectedIndex: Int?, offset: Int): Int? {
        // Walks up from the base class's candidate to the nearest slot row: with titleRows [1,
        // 10], a candidate of 10 gives 11. A candidate whose walk ends on a title at the last
        // index keeps the current selection.
        var index = super.nextIndex(selectedIndex, offset) ?: return null
        while ((index < maxSelectableIndex) && !isSlotRow(index)) index++
        return if (isSlotRow(index)) index else selectedIndex
    }

    /**
     * Does nothing when there is no slot row.
     */
    fun selectFirstSlot() {
        (minSelectableIndex..maxSelectableIndex).firstOrNull(::isSlotRow)?.let(::selectIndex)
    }

    fun selectLastSlot() {
        (minSelectableIndex..maxSelectableIndex).lastOrNull(::isSlotRow)?.let(::selectIndex)
    }

    /**
     * Selects the first slot row of the section after the selected row's.
     */
    fun selectNextSection() {
        // With nothing selected it starts at the first slot. With titleRows [1, 10, 20] and row 5
        // selected, the next title is 10 and row 11 is selected; in the last section no title
        // follows and the selection stays. selectIndex drops the row after a title if it is not a
        // slot row.
        val selected = selectedIndex ?: return selectFirstSlot()
        titleRows.firstOrNull { it > selected }?.let { selectIndex(it + 1) }
    }

    /**
     * Selects the first slot row of the selected row's section, or, if that row is selected, of
     * the section before.
     */
    fun selectPrevSection() {
        // With titleRows [1, 10] and row 13 selected, row 11 is selected; with row 11 selected,
        // the previous section's first slot, row 2, is; with row 2 selected there is no earlier
        // title and nothing changes.
        val selected = selectedIndex ?: return selectFirstSlot()
        val sectionTitle = titleRows.lastOrNull { it < selected } ?: return
        if (selected > sectionTitle + 1) {
            selectIndex(sectionTitle + 1)
        } else {
            titleRows.lastOrNull { it < sectionTitle }?.let { selectIndex(it + 1) }
        }
    }
}
