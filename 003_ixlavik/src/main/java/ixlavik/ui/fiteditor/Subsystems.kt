/*
 * Shows and edits the subsystems of ships that use them. SubsystemSection writes a title row, then
 * one row per subsystem kind, each collecting that kind's flow. A row lets the user pick a
 * subsystem of its kind from a carousel, by typing or by pasting. Every choice goes through one
 * action lambda that pushes a SubsystemReplacement onto the undo/redo queue, whose revert sets the
 * previous subsystem again.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

import compose.widgets.GridScope

import eve.data.EveData
import eve.data.SubsystemType
import eve.data.utils.ValueByEnum

import ixlavik.FittingContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Subsystem
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemEffect
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.switchableCollectAsState

/**
 * The subsystem of each kind, for ships that use subsystems; null for other ships. Such a ship
 * always has a subsystem of every kind.
 */
val Fit.requiredSubsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem>?
    get() = subsystemFlowByKind?.mapValues { checkNotNull(it.value) { "A subsystem is missing from $this" } }

/**
 * Replaces the subsystem of the kind of [previous] with [replacement], a subsystem of that kind.
 */
private class SubsystemReplacement(
    fit: Fit,
    private val previous: SubsystemType,
    private val replacement: SubsystemType,
) : FitEditingAction(fit) {

    override fun FittingEngine.ModificationScope.performEdit() = setSubsystem(fit, replacement)

    override fun FittingEngine.ModificationScope.revertEdit() = setSubsystem(fit, previous)
}

@Composable
private fun GridScope.SubsystemSlotRow(
    rowIndex: Int,
    fit: Fit,
    subsystem: Subsystem,
    undoRedoQueue: FitEditorUndoRedoQueue,
) {
    val kind = subsystem.type.kind
    val carousel = rememberSubsystemCarousel(fit.ship.type, kind)
    // The kind's ordinal serves as the slot index, so each kind's row has its own context and
    // actions.
    val actions = rememberSlotActions(fit, kind.ordinal, undoRedoQueue) {
        { subsystemType: SubsystemType ->
            val current = fit.subsystemFlowByKind?.get(kind)?.value?.type
            // Compares against what the fit holds when the action runs, not the subsystem this row
            // was composed with, so the undo entry records the type actually replaced. The edit is
            // skipped when the action is stale, when nothing is fitted, when the choice is the
            // current subsystem, or when it belongs to another kind, such as a pasted subsystem of
            // a different kind.
            if (!stale && (current != null) && (current != subsystemType) && (subsystemType.kind == kind))
                undoRedoQueue.performAndAppend(SubsystemReplacement(fit, current, subsystemType))
        }
    }
    // Rebuilt only for a new carousel. Typed text is matched against the kind's subsystems, and an
    // empty query is handed the whole carousel list through onEmptyQueryReturn.
    val autoSuggest = remember(carousel) {
        val autoSuggest: suspend (String) -> List<SubsystemType> = { query -> FittingContext.autoSuggest.matching(carousel.items, query) }
        autoSuggest.onEmptyQueryReturn { carousel.items }
    }
    val clipboardManager = LocalClipboardManager.current
    // The action lambda itself is the paste target, so pasted subsystems pass the same checks as
    // any other choice. The list is rebuilt when the subsystem, the actions or the clipboard
    // manager change.
    val contextActions = remember(subsystem, actions, clipboardManager) {
        listOf(
            SlotContextAction.copyToClipboard(clipboardManager, subsystem::clipboardText),
            SlotContextAction.pasteFromClipboard(clipboardManager, EveData::subsystemFromClipboardText, actions),
        )
    }

    SlotRow(
        rowIndex = rowIndex,
        keyShortcuts = Modifier.carouselShortcuts(carousel, subsystem.type, actions),
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedRowContent {
                ItemSelector(
                    onItemSelected = { subsystemType: SubsystemType ->
                        actions(subsystemType)
                        onEditingCompleted()
                    },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = autoSuggest,
                    suggestedItemContent = { subsystemType, _ -> Text(subsystemType.name) },
                    hint = "Subsystem name",
                )
            }
        },
        content = {
            emptyCell(0)
            cell(1, colSpan = FitEditorColumnCount - 2) {
                // Spans FitEditorColumnCount - 2 columns from column 1, stopping one short of the
                // last column, which holds the effect.
                CarouselSlotContent(carousel, subsystem.type, Modifier.align(Alignment.CenterStart).fillMaxWidth()) { it.name }
            }
            cell(FitEditorColumnCount - 1) {
                NumericCellContentWithTooltip(displayedSubsystemEffect(fit, subsystem))
            }
        },
    )
}

/**
 * The subsystems section of a ship that uses subsystems: its title and a row for each kind of
 * subsystem. Returns the number of rows, 0 for other ships.
 */
@Composable
fun GridScope.SubsystemSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // Ships without subsystems get no rows at all, not even the title.
    val subsystemFlows = fit.subsystemFlowByKind ?: return 0
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Subsystems"))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    for (subsystemFlow in subsystemFlows.values) {
        // A kind whose flow currently holds null gets no row and isn't counted.
        val subsystem = subsystemFlow.switchableCollectAsState().value ?: continue
        SubsystemSlotRow(rowIndex++, fit, subsystem, undoRedoQueue)
    }
    // The count includes the title row: starting at 10 with four subsystem rows after the title,
    // rowIndex ends at 15 and 5 is returned.
    return rowIndex - firstRowIndex
}
