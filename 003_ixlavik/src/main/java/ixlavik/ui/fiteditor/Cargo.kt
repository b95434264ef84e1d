/*
 * Builds the cargo hold section of the fit editor grid, along with the undoable edits behind it.
 * Each item row gets CargoSlotActions, whose lambdas wrap changes in FitEditingAction objects and
 * pass them to the editor's undo/redo queue, so every change can be reverted. A replacement is a
 * removal followed by an insertion at the same index, and the rows keep their positions. Rows also
 * offer clipboard cut, copy and paste and one-item steps through context actions, and editing a
 * row swaps in an item selector. CargoSection returns how many grid rows it used, so the caller
 * can place the next section.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import compose.widgets.GridScope

import eve.data.EveData
import eve.data.EveItemType

import ixlavik.FittingContext
import ixlavik.fitting.CargoItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.collectAsState

/**
 * A cargo item as it is in the cargo hold: its type and amount.
 */
class CargoItemInfo(val type: EveItemType, val amount: Int)

/**
 * Replaces the cargo item [previous] at [index] of the cargo hold's contents with [replacement].
 * A null [previous] adds the replacement at [index], and a null [replacement] removes the previous
 * item.
 */
class CargoItemReplacement(
    fit: Fit,
    private val index: Int,
    private val previous: CargoItemInfo?,
    private val replacement: CargoItemInfo?,
) : FitEditingAction(fit) {

    /**
     * Perform and revert are mirror images: revert swaps the roles of the two items. For example,
     * with a null previous and X as replacement, perform inserts X at index, and revert removes
     * whatever sits at index and inserts nothing.
     */
    override fun FittingEngine.ModificationScope.performEdit() = replace(previous, replacement)

    override fun FittingEngine.ModificationScope.revertEdit() = replace(replacement, previous)

    private fun FittingEngine.ModificationScope.replace(current: CargoItemInfo?, replacement: CargoItemInfo?) {
        // The removed item is whatever occupies index when the edit runs; current only decides
        // whether to remove, so index must still point at that item.
        current?.let { removeCargoItem(fit.cargohold.contents[index]) }
        // Inserting at index, not appending, puts the replacement back in the removed item's row.
        replacement?.let { addCargoItem(fit, it.type, it.amount, index) }
    }
}

/**
 * Changes the amount of the cargo item at [index] to [newAmount]; null when it has that amount
 * already or [newAmount] is less than one.
 */
fun setCargoItemAmountAction(fit: Fit, index: Int, newAmount: Int): FitEditingAction? {
    // The amount is read when the action is built, and revert restores exactly that value.
    val prevAmount = fit.cargohold.contents[index].amount
    // For example, an item of 5 set to 5 gives null, and removing one from an item of 1 asks for
    // 0, which also gives null, so stepping down never deletes the item.
    if ((newAmount == prevAmount) || (newAmount < 1)) return null
    return object : FitEditingAction(fit) {
        override fun FittingEngine.ModificationScope.performEdit() {
            // The item is looked up by index each time the edit runs, not captured, so it acts on
            // whatever sits at that index then.
            setAmount(fit.cargohold.contents[index], newAmount)
        }
        override fun FittingEngine.ModificationScope.revertEdit() {
            setAmount(fit.cargohold.contents[index], prevAmount)
        }
    }
}

/**
 * The edits a cargo item's row makes: [fit] replaces the item with an amount of another type,
 * [clear] removes it and [addAmount] adds to its amount (a negative number takes away).
 */
class CargoSlotActions(
    val fit: (EveItemType, amount: Int) -> Unit,
    val clear: () -> Unit,
    val addAmount: (Int) -> Unit,
)

@Composable
private fun rememberCargoSlotActions(fit: Fit, index: Int, undoRedoQueue: FitEditorUndoRedoQueue) =
    rememberSlotActions(fit, index, undoRedoQueue) {
        /**
         * A null action means nothing would change, so nothing reaches the queue and no undo step
         * is recorded.
         */
        fun perform(action: FitEditingAction?) {
            if (!stale && (action != null)) undoRedoQueue.performAndAppend(action)
        }
        /**
         * Read when a lambda runs, not when the actions are remembered, so each edit records the
         * item's present type and amount for its undo.
         */
        fun current() = fit.cargohold.contents[index].let { CargoItemInfo(it.type, it.amount) }
        /**
         * addAmount turns a step into an absolute amount: an item of 3 with addAmount(-1) asks for
         * 2.
         */
        CargoSlotActions(
            fit = { itemType, amount -> perform(CargoItemReplacement(fit, index, current(), CargoItemInfo(itemType, amount))) },
            clear = { perform(CargoItemReplacement(fit, index, current(), null)) },
            addAmount = { amount -> perform(setCargoItemAmountAction(fit, index, current().amount + amount)) },
        )
    }

/**
 * The item types that can be put in the cargo hold.
 */
private val cargoItemTypes: List<EveItemType> by lazy {
    // Computed once, on first use, by joining the module, charge, drone, implant, booster and
    // material type lists in that order.
    with(FittingContext.eveData) { moduleTypes + chargeTypes + droneTypes + implantTypes + boosterTypes + materialTypes }
}

/**
 * Pastes the item the clipboard names, with its amount, or one of it when no amount is given.
 */
private fun SlotContextAction.Companion.pasteCargoItem(
    clipboardManager: ClipboardManager,
    fitItem: (EveItemType, Int) -> Unit,
) = pasteFromClipboard(clipboardManager, EveData::cargoItemFromClipboardText) { (itemType, amount) ->
    fitItem(itemType, amount ?: 1)
}

@Composable
private fun GridScope.GridRowScope.EditedCargoRowContent(
    onItemSelected: (EveItemType) -> Unit,
    onEditingCancelled: () -> Unit,
) = EditedRowContent {
    // Suggestions are limited to the types in cargoItemTypes.
    ItemSelector(
        onItemSelected = onItemSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = { query -> FittingContext.autoSuggest.matching(cargoItemTypes, query) },
        suggestedItemContent = { itemType, _ -> Text(itemType.name) },
        hint = "Item name",
    )
}

@Composable
private fun GridScope.CargoItemRow(rowIndex: Int, cargoItem: CargoItem, actions: CargoSlotActions) {
    val clipboardManager = LocalClipboardManager.current
    // The context actions are rebuilt only when the item, its actions or the clipboard manager
    // change.
    val contextActions = remember(cargoItem, actions, clipboardManager) {
        listOf(
            SlotContextAction.cutToClipboard(clipboardManager, actions.clear, cargoItem::clipboardText),
            SlotContextAction.copyToClipboard(clipboardManager, cargoItem::clipboardText),
            SlotContextAction.pasteCargoItem(clipboardManager, actions.fit),
            SlotContextAction.clear(actions.clear),
            SlotContextAction.addOneItem(actions.addAmount),
            SlotContextAction.removeOneItem(actions.addAmount, showInContextMenu = true),
        )
    }
    SlotRow(
        rowIndex = rowIndex,
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            // Another item type takes the place of this one, in the same amount.
            EditedCargoRowContent(
                onItemSelected = { itemType ->
                    actions.fit(itemType, cargoItem.amount)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = {
            val amount by cargoItem.amountProperty.collectAsState()
            emptyCell(0)
            cell(1, colSpan = FitEditorColumnCount - 1) {
                // The amount is collected as state, so a change of amount alone recomposes this
                // text; the first column is left empty and the text spans the rest.
                Text("$amount$AmountSeparator${cargoItem.type.name}", Modifier.align(Alignment.CenterStart), maxLines = 1)
            }
        },
    )
}

@Composable
private fun GridScope.EmptyCargoRow(rowIndex: Int, addItem: (EveItemType, Int) -> Unit) {
    val clipboardManager = LocalClipboardManager.current
    // An item picked in the selector is added with an amount of 1, while a paste uses the
    // clipboard's amount, or 1 if none is given.
    SlotRow(
        rowIndex = rowIndex,
        contextActions = remember(clipboardManager, addItem) {
            listOf(SlotContextAction.pasteCargoItem(clipboardManager, addItem))
        },
        editedRowContent = { onEditingCompleted ->
            EditedCargoRowContent(
                onItemSelected = { itemType ->
                    addItem(itemType, 1)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = { EmptySlotRow("Add Cargo Item...") },
    )
}

/**
 * The section title: the cargo hold's volume in use, of its capacity, in the error color when it
 * is exceeded.
 */
@Composable
private fun cargoSectionTitle(fit: Fit): AnnotatedString = buildAnnotatedString {
    append("Cargohold")
    val (capacityText, capacityIsValid) = resourceUseText(fit.cargohold.capacity, "m³")
    withStyle(IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo) {
        append("  ")
        // The usage text follows two spaces in the theme's smaller span style, and the validity
        // flag goes with the error colour to withValidUsageStyle.
        append(withValidUsageStyle(capacityText, capacityIsValid, IxlavikTheme.colors.base().errorContent))
    }
}

/**
 * The cargo section: the title, a row for each cargo item and an empty row to add one. Returns
 * the number of rows.
 */
@Composable
fun GridScope.CargoSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, cargoSectionTitle(fit))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // Collected as state, so adding or removing items recomposes the section with the new rows.
    val contents by fit.cargohold.contentsProperty.collectAsState()
    // Each row's actions are bound to its index, which is also what the edits use to find the
    // item.
    contents.forEachIndexed { index, cargoItem ->
        CargoItemRow(rowIndex++, cargoItem, rememberCargoSlotActions(fit, index, undoRedoQueue))
    }
    EmptyCargoRow(rowIndex++) { itemType, amount ->
        val index = fit.cargohold.contents.size
        // The index is the list size at the moment of adding, so the new item always goes at the
        // end; its undo removes it from that index.
        undoRedoQueue.performAndAppend(CargoItemReplacement(fit, index, null, CargoItemInfo(itemType, amount)))
    }
    // The count includes the title and the empty row, so two cargo items give 4.
    return rowIndex - firstRowIndex
}
