/*
 * Renders the boosters section of the fit editor as grid rows and turns user edits into undoable
 * actions. BoosterSection walks the fit's booster slot flows and remembers per-slot actions for
 * each fitted booster. It hands each booster to BoosterSlotRow, which wires carousel key
 * shortcuts, clipboard context actions and an in-place booster selector. Every edit builds a
 * FitEditingAction with replaceBoosterAction, removeBoosterAction or toggleEnabledStateAction and
 * passes it to the undo/redo queue's performAndAppend. The section returns how many grid rows it
 * used.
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

import eve.data.BoosterType
import eve.data.EveData

import ixlavik.FittingContext
import ixlavik.TestTags
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effectcolumn.displayedBoosterEffect
import ixlavik.utils.CompositionCounters
import ixlavik.utils.StableValue
import ixlavik.utils.collectAsState
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.switchableCollectAsState

/**
 * Builds an action that puts the new type into its own slot, replacing any booster already there.
 * It returns null when that slot already holds the same type, so callers append nothing to the
 * undo queue. Old and new boosters are captured as BoosterInfo snapshots (type plus enabled flag),
 * which lets the action be reverted.
 */
private fun replaceBoosterAction(
    fit: Fit,
    newBoosterType: BoosterType,
    preserveEnabledState: Boolean
): FitEditingAction? {
    val boosterSlot = newBoosterType.slotIndex
    val old = fit.boosters.inSlot(boosterSlot)
    if (old?.type == newBoosterType) return null

    // Null when the slot is empty, which makes the replacement a pure addition.
    val oldBoosterInfo = old?.let { BoosterInfo(it.type, it.enabled.value) }

    // The new booster keeps the enabled state of the old one if preserveEnabledState is set.
    // Otherwise, or if there is no old booster, the newly fitted booster is enabled.
    val enabledAfterFitting = if (preserveEnabledState && old != null) old.enabled.value else true
    val newBoosterInfo = BoosterInfo(newBoosterType, enabledAfterFitting)

    return BoosterReplacement(fit, oldBoosterInfo, newBoosterInfo)
}

/**
 * Returns null for an empty slot, so clearing nothing adds no undo entry. Otherwise it builds a
 * replacement whose new info is null, which is a removal.
 */
private fun removeBoosterAction(fit: Fit, slotIndex: Int): FitEditingAction? {
    val old = fit.boosters.inSlot(slotIndex) ?: return null

    val oldBoosterInfo = BoosterInfo(old.type, old.enabled.value)

    return BoosterReplacement(fit, oldBoosterInfo, null)
}

private fun toggleEnabledStateAction(
    fit: Fit,
    slotIndex: Int,
): FitEditingAction {
    // The target state is fixed once, when the action is created, so perform always sets newState
    // and revert always sets its opposite, rather than flipping whatever the value is at that
    // moment. The !! requires a booster in this slot now and at every perform and revert.
    val booster = fit.boosters.inSlot(slotIndex)!!
    val newState = !booster.enabled.value
    return object : FitEditingAction(fit) {
        override fun FittingEngine.ModificationScope.performEdit() {
            // The booster is looked up again by slot index on each perform and revert, instead of
            // using the instance captured at creation time.
            val booster = fit.boosters.inSlot(slotIndex)!!
            setEnabled(booster, newState)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            val booster = fit.boosters.inSlot(slotIndex)!!
            setEnabled(booster, !newState)
        }
    }
}

@Composable
private fun GridScope.GridRowScope.EditedBoosterRowContent(
    currentBooster: BoosterType?,
    carousel: Carousel<BoosterType>?,
    onBoosterSelected: (BoosterType) -> Unit,
    onEditingCancelled: () -> Unit
) {
    EditedRowContent {
        BoosterSelector(currentBooster, carousel, onBoosterSelected, onEditingCancelled)
    }
}

@Composable
private fun GridScope.GridCellScope.BoosterSelector(
    currentBooster: BoosterType?,
    carousel: Carousel<BoosterType>?,
    onBoosterSelected: (BoosterType) -> Unit,
    onEditingCancelled: () -> Unit
) {
    val autoSuggest = currentBooster.rememberAutoSuggest(carousel)

    ItemSelector(
        onBoosterSelected,
        onEditingCancelled,
        autoSuggest = autoSuggest,
        suggestedItemContent = { boosterType, _ -> Text(boosterType.name) },
        hint = "Booster name"
    )
}

/**
 * Returns an auto-suggest that suggests the items in the given carousel if the queried text is empty.
 */
@Composable
private fun BoosterType?.rememberAutoSuggest(
    carousel: Carousel<BoosterType>?
): suspend (String) -> List<BoosterType> {
    // The empty row has no current booster, so it uses the generic booster auto-suggest unchanged
    // and needs no carousel.
    if (this == null) return FittingContext.autoSuggest.boosterTypes

    // The carousel is only given together with a booster type
    checkNotNull(carousel)
    // Suggestions are limited to the current booster's slot, and an empty query lists the
    // carousel's items. The remembered wrapper is rebuilt whenever either the auto-suggest or the
    // carousel changes.
    val autoSuggest = FittingContext.autoSuggest.rememberForBoosterTypes(slot)
    return remember(autoSuggest, carousel) {
        autoSuggest.onEmptyQueryReturn { carousel.items }
    }
}

@Composable
private fun GridScope.GridRowScope.BoosterSlotContent(
    booster: Booster,
    carousel: Carousel<BoosterType>,
    onToggleEnabled: () -> Unit
) {
    // Cell layout: column 0 is the enabled toggle, columns 1–3 the carousel with the booster name,
    // column 4 the slot label and column 5 the booster's displayed effect.
    cell(0) {
        // Collected as state so the icon follows changes to the enabled property, including
        // changes made through undo and redo.
        val isEnabled by booster.enabled.property.collectAsState()
        Icons.FitItemEnabledState(
            isEnabled,
            Modifier.fillMaxSize().onMousePress(consumeEvent = true) { onToggleEnabled() }
        )
    }

    cell(1, 3) {
        CarouselSlotContent(
            carousel, booster.type,
            Modifier.align(Alignment.CenterStart).fillMaxWidth()
        ) { it.name }
    }

    cell(4) {
        Text(
            "Slot ${booster.type.slot}",
            Modifier.align(Alignment.CenterStart).fillMaxWidth(),
            textAlign = TextAlign.End,
        )
    }

    cell(5) {
        val fit = LocalFit.current
        NumericCellContentWithTooltip(displayedBoosterEffect(fit, booster))
    }
}

/**
 * Parses the clipboard text with EveData::boosterFromClipboardText. When a target slot is given, a
 * booster that belongs to a different slot is dropped without any action. A null slotIndex, used
 * by the empty row, accepts a booster for any slot.
 */
private fun SlotContextAction.Companion.pasteBooster(
    clipboardManager: ClipboardManager,
    slotIndex: Int?,
    fitBooster: (BoosterType) -> Unit
): SlotContextAction = pasteFromClipboard(clipboardManager, EveData::boosterFromClipboardText) { booster ->
    // If we have a target slotIndex, don't paste the booster
    // into another one.
    if (slotIndex == null || slotIndex == booster.slotIndex) fitBooster(booster)
}

@Composable
private fun GridScope.BoosterSlotRow(
    rowIndex: Int,
    testTag: String,
    booster: StableValue<Booster>,
    actions: BoosterSlotActions,
) {
    // Records a recomposition under this row's test tag.
    CompositionCounters.recomposed(testTag)
    val currentBooster = booster.value
    val type = currentBooster.type
    val carousel = rememberBoosterCarousel(type)

    val clipboardManager = LocalClipboardManager.current

    // Rebuilt whenever the booster, the actions or the clipboard manager changes. Paste fits with
    // the default enabled state, whereas the carousel shortcuts keep the current state.
    val contextActions = remember(currentBooster, actions, clipboardManager) {
        listOf(
            SlotContextAction.cutToClipboard(clipboardManager, actions.clear, currentBooster::clipboardText),
            SlotContextAction.copyToClipboard(clipboardManager, currentBooster::clipboardText),
            SlotContextAction.pasteBooster(clipboardManager, type.slotIndex, actions::fitWithDefaultEnabledState),
            SlotContextAction.clear(actions.clear),
            SlotContextAction.toggleEnabledState(actions.toggleEnabled),
        )
    }

    SlotRow(
        rowIndex = rowIndex,
        modifier = Modifier
            .testTag(testTag),
        keyShortcuts = Modifier.carouselShortcuts(carousel, type, actions::fitPreservingEnabledState),
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedBoosterRowContent(
                currentBooster = currentBooster.type,
                carousel = carousel,
                onBoosterSelected = { newType ->
                    val preserveEnabledState = newType in carousel.items
                    actions.fit(newType, preserveEnabledState)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = {
            BoosterSlotContent(
                booster = currentBooster,
                carousel = carousel,
                onToggleEnabled = actions.toggleEnabled,
            )
        }
    )
}

@Composable
private fun GridScope.EmptyBoosterSlotRow(
    rowIndex: Int,
    fitBooster: (BoosterType) -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current
    // Passes no slot index, so a pasted booster from any slot is fitted into its own slot.
    val contextActions = listOf(SlotContextAction.pasteBooster(clipboardManager, null, fitBooster))

    SlotRow(
        rowIndex = rowIndex,
        modifier = Modifier
            .testTag("booster-row-empty"),
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedBoosterRowContent(
                currentBooster = null,
                carousel = null,
                onBoosterSelected = { boosterType ->
                    fitBooster(boosterType)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = {
            EmptySlotRow("Add Booster...")
        }
    )
}

@Composable
private fun rememberBoosterSlotActions(
    fit: Fit,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue
): BoosterSlotActions {
    // Every action first checks stale, which comes from the rememberSlotActions scope, and returns
    // without editing when it is set.
    return rememberSlotActions(fit, slotIndex, undoRedoQueue) {
        BoosterSlotActions(
            fit = fit@{ boosterType, preserveEnabledState ->
                // Stale actions must not edit the fit
                @Suppress("KotlinConstantConditions")
                if (stale) return@fit

                val action = replaceBoosterAction(fit, boosterType, preserveEnabledState)
                if (action != null) {
                    undoRedoQueue.performAndAppend(action)
                }
            },
            clear = clear@{
                if (stale) return@clear

                val action = removeBoosterAction(fit, slotIndex)
                if (action != null) {
                    undoRedoQueue.performAndAppend(action)
                }
            },
            toggleEnabled = toggleEnabled@{
                if (stale) return@toggleEnabled

                // A toggle is always appended, because toggleEnabledStateAction never returns
                // null.
                undoRedoQueue.performAndAppend(toggleEnabledStateAction(fit, slotIndex))
            }
        )
    }
}

@Composable
fun GridScope.BoosterSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    var rowIndex = firstRowIndex

    // The title row uses firstRowIndex, and the post-increment moves rowIndex to the first booster
    // row.
    SectionTitleRow(
        rowIndex++,
        isFirst,
        AnnotatedString("Boosters")
    )

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val firstSectionRow = rowIndex
    for (flow in fit.boosters.slotFlows) {
        // Slots whose flow holds null are skipped, so rows and test-tag indices are numbered over
        // fitted boosters only. Example: with firstRowIndex 10 and two boosters, the title is row
        // 10, the boosters are rows 11 and 12 with tag indices 0 and 1, and the empty row is 13.
        val booster = flow.switchableCollectAsState().value ?: continue
        val relativeIndexInSection = rowIndex - firstSectionRow
        val actions = rememberBoosterSlotActions(fit, booster.type.slotIndex, undoRedoQueue)
        BoosterSlotRow(
            rowIndex = rowIndex++,
            testTag = TestTags.FitEditor.boosterRow(relativeIndexInSection),
            booster = StableValue(booster),
            actions = actions,
        )
    }
    // The add row is always appended last. It passes preserveEnabledState false, so a booster
    // fitted from here is enabled, even when it replaces a booster already in that slot.
    EmptyBoosterSlotRow(
        rowIndex = rowIndex++,
        fitBooster = { boosterType ->
            val action = replaceBoosterAction(fit, boosterType, false)
            if (action != null) {
                undoRedoQueue.performAndAppend(action)
            }
        },
    )

    // This counts the title, the booster rows and the empty row. In the example above it returns
    // 4.
    return rowIndex - firstRowIndex
}
