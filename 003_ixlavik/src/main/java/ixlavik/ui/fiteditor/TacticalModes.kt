/*
 * Renders the fit editor's tactical-mode section and sends every tactical-mode change into the
 * editor's undo/redo queue. Changes come from three places: keyboard shortcuts on the editor
 * modifier, carousel shortcuts on the slot row, and an item selector shown while the row is being
 * edited. Each of them goes through setTacticalModeAction, which records the previous mode so the
 * edit can be reverted. The section reads the current mode from the fit's tactical mode flow. It
 * fills a title row plus one slot row, or no rows when that flow is absent.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import compose.input.onKeyShortcut
import compose.widgets.GridScope

import eve.data.ShipType
import eve.data.TacticalModeType

import ixlavik.FittingContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.TacticalMode
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayedTacticalModeEffect
import ixlavik.ui.shortName
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.switchableCollectAsState

/**
 * Picks the defense mode as the starting mode, or yields null when the ship type has no tactical
 * modes.
 */
fun initialTacticalMode(shipType: ShipType) =
    FittingContext.eveData.tacticalModeTypesOrNull(shipType)?.get(TacticalModeType.Kind.DEFENSE)

fun Modifier.tacticalModeKeyShortcuts(
    fit: Fit,
    undoRedoQueue: FitEditorUndoRedoQueue,
): Modifier {
    // Ship types without tactical modes get the modifier back unchanged, so no mode shortcuts are
    // installed for them.
    val shipTypeTacticalModes = FittingContext.eveData.tacticalModeTypesOrNull(fit.ship.type)
        ?: return this
    return this
        .onKeyShortcut(FitEditorKeyShortcuts.SetDefenseMode) {
            val action = setTacticalModeAction(fit, shipTypeTacticalModes[TacticalModeType.Kind.DEFENSE])
            // Pressing the shortcut for the mode that is already active gives no action, so
            // nothing is added to the undo history.
            if (action != null) {
                undoRedoQueue.performAndAppend(action)
            }
        }
        .onKeyShortcut(FitEditorKeyShortcuts.SetSharpshooterMode) {
            val action = setTacticalModeAction(
                fit,
                shipTypeTacticalModes[TacticalModeType.Kind.SHARPSHOOTER]
            )
            if (action != null) {
                undoRedoQueue.performAndAppend(action)
            }
        }
        .onKeyShortcut(FitEditorKeyShortcuts.SetPropulsionMode) {
            val action = setTacticalModeAction(
                fit,
                shipTypeTacticalModes[TacticalModeType.Kind.PROPULSION]
            )
            if (action != null) {
                undoRedoQueue.performAndAppend(action)
            }
        }
}

/**
 * Returns null if the new tactical mode is the same as the current value
 */
private fun setTacticalModeAction(fit: Fit, newMode: TacticalModeType): FitEditingAction? {
    // The fit must already have a tactical mode, or the `!!` throws. The previous type is captured
    // here, before the edit runs, so revertEdit puts back the mode that was active when the action
    // was created.
    val prevMode = fit.tacticalMode!!.type
    if (prevMode == newMode)
        return null
    return object : FitEditingAction(fit) {
        override fun FittingEngine.ModificationScope.performEdit() {
            setTacticalMode(fit, newMode)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            setTacticalMode(fit, prevMode)
        }
    }
}

@Composable
private fun GridScope.GridRowScope.EditedTacticalModeRowContent(
    carousel: Carousel<TacticalModeType>,
    onTacticalModeSelected: (TacticalModeType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    EditedRowContent {
        TacticalModeSelector(carousel, onTacticalModeSelected, onEditingCancelled)
    }
}

@Composable
private fun rememberAutoSuggest(
    shipType: ShipType,
    carousel: Carousel<TacticalModeType>,
): suspend (String) -> List<TacticalModeType> {
    val tacticalModesAutoSuggest = FittingContext.autoSuggest.tacticalModes(shipType)
    // The suggestion function is rebuilt only when the suggestion source or the carousel changes.
    // An empty query returns the carousel's modes in their carousel order instead of searching.
    return remember(tacticalModesAutoSuggest, carousel) {
        tacticalModesAutoSuggest.onEmptyQueryReturn {
            carousel.items
        }
    }
}

@Composable
private fun GridScope.GridCellScope.TacticalModeSelector(
    carousel: Carousel<TacticalModeType>,
    onTacticalModeSelected: (TacticalModeType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val shipType = LocalFit.current.ship.type
    val autoSuggest = rememberAutoSuggest(shipType, carousel)

    // The selection callback is wrapped in remember so it keeps the same identity for as long as
    // onTacticalModeSelected is unchanged.
    ItemSelector(
        onItemSelected = remember(onTacticalModeSelected) {
            { tacticalMode -> onTacticalModeSelected(tacticalMode) }
        },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        itemText = { it.name },
        hint = "Tactical mode",
    )
}

@Composable
private fun GridScope.GridRowScope.TacticalModeSlotContent(
    tacticalMode: TacticalMode,
    carousel: Carousel<TacticalModeType>,
) {
    // Column 0 stays empty, the mode's short name goes in the cell opened at column 1, and the
    // mode's displayed effect goes in column 5.
    emptyCell(0)
    cell(1, 4) {
        CarouselSlotContent(
            carousel,
            item = tacticalMode.type,
            modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth(),
        ) { tacticalModeType ->
            tacticalModeType.shortName()
        }
    }

    cell(5) {
        NumericCellContentWithTooltip(displayedTacticalModeEffect(LocalFit.current, tacticalMode))
    }
}

@Composable
private fun GridScope.TacticalModeRow(
    rowIndex: Int,
    currentTacticalMode: TacticalMode,
    actions: TacticalModeActions,
) {
    // One carousel, keyed by ship type, drives both the row's cycling shortcuts and the selector's
    // empty-query suggestions.
    val carousel = rememberTacticalModeCarousel(LocalFit.current.ship.type)

    SlotRow(
        rowIndex = rowIndex,
        modifier = Modifier.testTag("tactical-mode-slot"),
        keyShortcuts = Modifier.carouselShortcuts(carousel, currentTacticalMode.type, actions.set),
        editedRowContent = { onEditingCompleted ->
            val onTacticalModeSelected = remember(actions, onEditingCompleted) {
                { tacticalMode: TacticalModeType ->
                    actions.set(tacticalMode)
                    // Completing the edit after setting the mode closes the selector and returns
                    // the row to its normal content.
                    onEditingCompleted()
                }
            }
            EditedTacticalModeRowContent(carousel, onTacticalModeSelected, onEditingCompleted)
        },
        content = {
            TacticalModeSlotContent(currentTacticalMode, carousel)
        }
    )
}

@Composable
private fun tacticalModeSectionTitle(): AnnotatedString =
    buildAnnotatedString {
        append("Tactical Mode")
        append("  ")
        withStyle(IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo) {
            append("Shift-1\u00b72\u00b73")
        }
    }


/**
 * Returns the number of rows occupied by the section
 */
@Composable
fun GridScope.TacticalModeSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    fit: Fit,
): Int {
    // A fit with no tactical mode flow renders nothing and reports zero rows. Otherwise the `!!`
    // below expects the collected value never to be null.
    val state = fit.tacticalModeFlow?.switchableCollectAsState() ?: return 0
    val tacticalMode = state.value!!

    SectionTitleRow(
        rowIndex = firstRowIndex,
        isFirst = isFirst,
        sectionName = tacticalModeSectionTitle(),
    )

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // Remembered per fit and queue. Setting the mode that is already active is a no-op because
    // setTacticalModeAction returns null for it.
    val actions = remember(fit, undoRedoQueue) {
        TacticalModeActions { newTacticalMode ->
            setTacticalModeAction(fit, newTacticalMode)?.let { action ->
                undoRedoQueue.performAndAppend(action)
            }
        }
    }
    TacticalModeRow(firstRowIndex + 1, tacticalMode, actions)
    // The section fills the title row plus the mode row, so the next section starts at
    // firstRowIndex + 2.
    return 2
}
