/*
 * Builds the implants section of the fit editor grid, with a title row, one row per fitted implant
 * and a trailing empty row for adding one. ImplantSection collects each slot flow and, for every
 * fitted implant, remembers slot actions that turn replace, remove and toggle requests into
 * FitEditingActions run through the undo-redo queue. Each row combines a type carousel, keyboard
 * shortcuts, clipboard and clear context actions, and an editing mode whose selector suggests
 * implant types. Edits never change the fit directly, so each one can be reverted from the queue.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign

import compose.input.onMousePress
import compose.widgets.GridScope

import eve.data.EveData
import eve.data.ImplantType

import ixlavik.FittingContext
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Implant
import ixlavik.ui.Icons
import ixlavik.ui.shortName
import ixlavik.ui.fiteditor.effectcolumn.displayedImplantEffect
import ixlavik.utils.LocalCompositionCounters
import ixlavik.utils.collectAsState
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.StableValue
import ixlavik.utils.switchableCollectAsState

/**
 * Returns the action that replaces the currently-fitted implant in the slot specified by
 * `newImplantType.slotIndex` with a fresh implant of type `newImplantType`, or null if the
 * specified implant type is already in the desired slot.
 */
private fun replaceImplantAction(fit: Fit, newImplantType: ImplantType, preserveEnabledState: Boolean): FitEditingAction? {
    // The target slot comes from the new type itself, so fitting a type always replaces whatever
    // occupies that type's slot.
    val slotIndex = newImplantType.slotIndex
    val currentImplant = fit.implants.inSlot(slotIndex)
    // Returning null keeps no-op entries out of the undo queue.
    if (currentImplant?.type == newImplantType) return null
    return ImplantReplacement(
        fit,
        previousImplant = currentImplant?.let { ImplantInfo(it.type, it.enabled.value) },
        newImplant = ImplantInfo(newImplantType, currentImplant == null || !preserveEnabledState || currentImplant.enabled.value)
    )
}

/**
 * Null for an empty slot, so callers append nothing; otherwise the old type and enabled state are
 * recorded so reverting can restore them.
 */
private fun removeImplantAction(fit: Fit, slotIndex: Int): FitEditingAction? {
    val currentImplant = fit.implants.inSlot(slotIndex)
    return currentImplant?.let { ImplantReplacement(fit, ImplantInfo(currentImplant.type, currentImplant.enabled.value), null) }
}

/**
 * Throws if the slot is empty; newState is fixed here so perform and revert are exact opposites
 * however often they are replayed.
 */
private fun toggleEnabledStateAction(fit: Fit, slotIndex: Int): FitEditingAction {
    val currentImplant = checkNotNull(fit.implants.inSlot(slotIndex))
    val newState = !currentImplant.enabled.value
    return object : FitEditingAction(fit) {
        override fun FittingEngine.ModificationScope.performEdit() {
            // The implant is looked up by slot index at edit time instead of captured, so the edit
            // applies to whatever implant occupies the slot when performed or reverted.
            val implant = checkNotNull(fit.implants.inSlot(slotIndex))
            setEnabled(implant, newState)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            val implant = checkNotNull(fit.implants.inSlot(slotIndex))
            setEnabled(implant, !newState)
        }
    }
}

@Composable
private fun GridScope.GridRowScope.EditedImplantRowContent(
    currentImplant: ImplantType?,
    carousel: Carousel<ImplantType>?,
    onImplantSelected: (implantType: ImplantType) -> Unit,
    onEditingCancelled: () -> Unit,
) = EditedRowContent {
    ImplantSelector(currentImplant, carousel, onImplantSelected, onEditingCancelled)
}

@Composable
private fun ImplantType?.rememberAutoSuggest(carousel: Carousel<ImplantType>?): suspend (value: String) -> List<ImplantType> {
    // A null receiver means the empty row, which gets unrestricted implant suggestions and has no
    // carousel.
    if (this == null) {
        return FittingContext.autoSuggest.implantTypes
    }
    // A fitted type must come with a carousel; a null one here throws.
    checkNotNull(carousel)
    // Suggestions are limited to the current implant's slot, and an empty query returns the
    // carousel items, so opening the editor lists the alternatives for that slot.
    val autoSuggest = FittingContext.autoSuggest.rememberForImplantTypes(this.slot)
    return remember(autoSuggest, carousel) {
        autoSuggest.onEmptyQueryReturn { carousel.items }
    }
}

@Composable
private fun GridScope.GridCellScope.ImplantSelector(
    currentImplant: ImplantType?,
    carousel: Carousel<ImplantType>?,
    onImplantSelected: (implantType: ImplantType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val autoSuggest = currentImplant.rememberAutoSuggest(carousel)
    ItemSelector(
        onItemSelected = { implantType -> onImplantSelected(implantType) },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        suggestedItemContent = { implantType, _ -> Text(implantType.name) },
        hint = "Implant name",
    )
}

@Composable
private fun GridScope.GridRowScope.ImplantSlotContent(
    implant: Implant,
    carousel: Carousel<ImplantType>,
    onToggleEnabled: () -> Unit,
) {
    // Column layout: 0 enabled icon, 1 through 3 the carousel, 4 the slot label, 5 the effect
    // value.
    cell(0) {
        // Collected as state so the icon follows every enabled change, including ones made by undo
        // and redo.
        val isEnabled by implant.enabled.property.collectAsState()
        Icons.FitItemEnabledState(isEnabled, modifier = Modifier.fillMaxSize().onMousePress(consumeEvent = true) { onToggleEnabled() })
    }

    cell(1, 3) {
        CarouselSlotContent(carousel, implant.type, Modifier.align(Alignment.CenterStart).fillMaxWidth()) { it.shortName() }
    }

    cell(4) {
        Text("Slot ${implant.type.slot}", Modifier.align(Alignment.CenterStart).fillMaxWidth(), textAlign = TextAlign.End)
    }

    cell(5) {
        val fit = LocalFit.current
        val effect = fit.displayedImplantEffect(implant)
        NumericCellContentWithTooltip(effect)
    }
}

@Composable
private fun GridScope.ImplantSlotRow(
    rowIndex: Int,
    testTag: String,
    implant: StableValue<Implant>,
    actions: ImplantSlotActions,
) {
    // Recompositions are counted per test tag only when a counter is provided.
    LocalCompositionCounters.current?.recomposed(testTag)
    val implantType = implant.value.type
    val carousel = rememberImplantCarousel(implantType)
    val clipboardManager = LocalClipboardManager.current
    val contextActions = remember(implant, actions, clipboardManager) { buildList {
        // Cut and clear both remove through actions.clear, so the removal is undoable.
        add(SlotContextAction.cutToClipboard(clipboardManager, onClear = actions.clear, implant.value::clipboardText))
        add(SlotContextAction.copyToClipboard(clipboardManager, implant.value::clipboardText))
        // Pasting is limited to this row's slot and uses the default enabled state.
        add(SlotContextAction.pasteImplant(clipboardManager, implantType.slotIndex, fitImplant = actions::fitWithDefaultEnabledState))
        add(SlotContextAction.clear(onClear = actions.clear))
        add(SlotContextAction.toggleEnabledState(onToggle = actions.toggleEnabled))
    } }
    // Cycling with shortcuts keeps the enabled state, as if choosing a carousel neighbour.
    val keyShortcuts = Modifier.carouselShortcuts(carousel, implantType, actions::fitPreservingEnabledState)

    SlotRow(
        rowIndex = rowIndex,
        modifier = Modifier.testTag(testTag),
        keyShortcuts = keyShortcuts,
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedImplantRowContent(
                currentImplant = implantType,
                carousel = carousel,
                onEditingCancelled = onEditingCompleted,
                onImplantSelected = { type ->
                    val preserveEnabledState = type in carousel.items
                    actions.fit(type, preserveEnabledState)
                    onEditingCompleted()
                },
            )
        },
        content = { ImplantSlotContent(implant.value, carousel, actions.toggleEnabled) },
    )
}

/**
 * A null slotIndex accepts any implant; otherwise pasted implants for a different slot are
 * silently ignored.
 */
private fun SlotContextAction.Companion.pasteImplant(
    clipboardManager: ClipboardManager,
    slotIndex: Int?,
    fitImplant: (ImplantType) -> Unit,
): SlotContextAction = pasteFromClipboard(
    clipboardManager,
    EveData::implantFromClipboardText,
) { implantType: ImplantType ->
    if (slotIndex == null || slotIndex == implantType.slotIndex) {
        fitImplant(implantType)
    }
}

@Composable
private fun GridScope.EmptyImplantSlotRow(
    rowIndex: Int,
    fitImplant: (implantType: ImplantType) -> Unit,
) {
    // The empty row pastes with no slot restriction, so the implant lands in its own type's slot.
    val clipboardManager = LocalClipboardManager.current
    val contextActions = remember(clipboardManager, fitImplant) { buildList {
        add(SlotContextAction.pasteImplant(clipboardManager, slotIndex = null, fitImplant))
    } }

    SlotRow(
        rowIndex = rowIndex,
        modifier = Modifier.testTag("implant-row-empty"),
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedImplantRowContent(
                currentImplant = null,
                carousel = null,
                onImplantSelected = { implantType ->
                    fitImplant(implantType)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = { EmptySlotRow("Add Implant...") },
    )
}

@Composable
private fun rememberImplantSlotActions(fit: Fit, slotIndex: Int, undoRedoQueue: FitEditorUndoRedoQueue) =
    rememberSlotActions(fit, slotIndex, undoRedoQueue) {
        // Each action returns early when stale is set, so an outdated row cannot append edits.
        ImplantSlotActions(
            fit = { implantType, preserveEnabledState ->
                if (stale) return@ImplantSlotActions
                val action = replaceImplantAction(fit, implantType, preserveEnabledState)
                if (action != null) {
                    // Only non-null actions are appended, since replacing with the same type
                    // yields null.
                    undoRedoQueue.performAndAppend(action)
                }
            },
            clear = {
                if (stale) return@ImplantSlotActions
                val action = removeImplantAction(fit, slotIndex)
                if (action != null) {
                    undoRedoQueue.performAndAppend(action)
                }
            },
            toggleEnabled = {
                if (stale) return@ImplantSlotActions
                undoRedoQueue.performAndAppend(toggleEnabledStateAction(fit, slotIndex))
            },
        )
    }

/**
 * Renders the implants section of a fitting into a grid, and returns the number of rows it occupies.
 */
@Composable
fun GridScope.ImplantSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    // rowIndex advances once per emitted row, and the difference from firstRowIndex is the
    // section's row count.
    var rowIndex = firstRowIndex

    // section title
    SectionTitleRow(rowIndex++, isFirst = isFirst, sectionName = AnnotatedString("Implants"))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val firstRowIndexInSection = rowIndex
    // Empty slots are skipped, so rowIndexInSection counts only fitted implants; implants in slots
    // 1 and 4 get test tags for rows 0 and 1.
    fit.implants.slotFlows.forEach { slotFlow ->
        val implant = slotFlow.switchableCollectAsState().value ?: return@forEach
        val rowIndexInSection = rowIndex - firstRowIndexInSection
        // Actions are keyed by the implant's own slot index, not by its row position.
        ImplantSlotRow(rowIndex = rowIndex++, testTag = TestTags.FitEditor.implantRow(rowIndexInSection), implant = StableValue(implant), actions = rememberImplantSlotActions(fit, implant.type.slotIndex, undoRedoQueue))
    }

    // empty row
    EmptyImplantSlotRow(rowIndex++) { implantType ->
        val action = replaceImplantAction(fit, implantType, false)
        // preserveEnabledState false makes the added implant enabled; if its slot is already
        // occupied, this replaces that implant.
        if (action != null) undoRedoQueue.performAndAppend(action)
    }

    // Example: firstRowIndex 10 with two implants uses title 10, rows 11 and 12, empty row 13, so
    // rowIndex ends at 14 and 4 is returned.
    return rowIndex - firstRowIndex
}
