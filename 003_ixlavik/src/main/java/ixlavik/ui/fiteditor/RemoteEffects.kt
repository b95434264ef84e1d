/*
 * Builds the remote-effect sections of the fit editor grid: effects of other fits on a fit
 * (command, hostile, friendly) and hostile drones, which live in the fit's auxiliary fit. Each
 * section is a title row, one row per effect and an empty row for adding one, and it returns how
 * many rows it used so the caller can place the next section. Each kind of effect is read, added
 * and removed through a RemoteEffectFitActions object, so the same row and action code serves
 * every kind. Every change goes onto the editor's undo/redo queue as a replacement action. That
 * action removes whatever effect sits at a slot index and adds the new one at that same index, so
 * undoing it just swaps the previous and the replacement.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

import compose.input.onMousePress
import compose.widgets.GridScope

import eve.data.DroneType

import ixlavik.FittingContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Property
import ixlavik.fitting.RemoteEffect
import ixlavik.storage.FitHandle
import ixlavik.ui.FitOpener
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effectcolumn.displayedDroneEffect
import ixlavik.utils.collectAsState

/**
 * How one kind of remote effect (command, hostile or friendly) is read, added to and removed from
 * a fit.
 */
abstract class RemoteEffectFitActions {

    /**
     * The remote effects of this kind on the fit.
     */
    abstract val Fit.currentEffects: List<RemoteEffect>

    /**
     * Adds the effect of [sourceFit] on [targetFit] at [slotIndex] of the target's effects of this
     * kind.
     */
    abstract fun FittingEngine.ModificationScope.addRemoteEffect(targetFit: Fit, sourceFit: Fit, slotIndex: Int): RemoteEffect

    /**
     * Removes [remoteEffect] from the fit it targets.
     */
    abstract fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect)
}

/**
 * The hostile effects of other fits on a fit (not the one of its module and drone effects).
 */
internal object HostileEffectFitActions : RemoteEffectFitActions() {
    /**
     * Auxiliary-fit effects are filtered out so that slot indices count only the effects of other
     * fits. This matches the rows built by RemoteFitEffectSection, whose indices are used to look
     * effects up here.
     */
    override val Fit.currentEffects: List<RemoteEffect>
        get() = hostileEffects.value.filter { !it.isByAuxiliaryFit }

    /**
     * The slotIndex given here is the same index RemoteEffectReplacement later uses to read the
     * effect back through currentEffects.
     */
    override fun FittingEngine.ModificationScope.addRemoteEffect(targetFit: Fit, sourceFit: Fit, slotIndex: Int) =
        addHostileEffect(targetFit, sourceFit, slotIndex)

    /**
     * The engine's removal takes the target fit explicitly, and it is read from the effect itself.
     */
    override fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect) =
        removeHostileEffect(remoteEffect.target, remoteEffect)
}

/**
 * The friendly effects of other fits on a fit (not the one of its module and drone effects).
 */
internal object FriendlyEffectFitActions : RemoteEffectFitActions() {
    /**
     * Same filtering as for hostile effects, so that friendly slot indices match the rows shown.
     */
    override val Fit.currentEffects: List<RemoteEffect>
        get() = friendlyEffects.value.filter { !it.isByAuxiliaryFit }

    /**
     * Delegates to the engine's friendly add at the given slot.
     */
    override fun FittingEngine.ModificationScope.addRemoteEffect(targetFit: Fit, sourceFit: Fit, slotIndex: Int) =
        addFriendlyEffect(targetFit, sourceFit, slotIndex)

    /**
     * Delegates to the engine's friendly removal, using the effect's own target.
     */
    override fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect) =
        removeFriendlyEffect(remoteEffect.target, remoteEffect)
}

/**
 * A group of hostile or friendly drones acting on a fit: the type and number of its drones and
 * whether they are active.
 */
class RemoteDroneEffectInfo(
    val droneType: DroneType,
    val size: Int,
    val isActive: Boolean,
)

/**
 * The effect of a fit on another: the fit it comes from and whether it is enabled.
 */
class RemoteEffectInfo(val sourceFit: Fit, val enabled: Boolean)

/**
 * Replaces the remote effect [previous], at [slotIndex] of the effects of [fitActions]' kind on
 * [fit], with [replacement]. A null [previous] adds the replacement there, and a null
 * [replacement] removes the previous effect.
 */
class RemoteEffectReplacement(
    fit: Fit,
    private val fitActions: RemoteEffectFitActions,
    private val slotIndex: Int,
    private val previous: RemoteEffectInfo?,
    private val replacement: RemoteEffectInfo?,
) : FitEditingAction(fit) {

    /**
     * Removes the previous effect at slotIndex, if there is one, and then adds the replacement
     * there, if there is one.
     */
    override fun FittingEngine.ModificationScope.performEdit() = replace(previous, replacement)

    /**
     * Reverting swaps the roles. Undoing an add removes the effect at slotIndex, and undoing a
     * removal re-adds the old source fit, with its old enabled state, at the same index.
     */
    override fun FittingEngine.ModificationScope.revertEdit() = replace(replacement, previous)

    /**
     * Removal comes before the add, so both use the same position. For example, replacing slot 1
     * of [A, B, C] with D removes B, giving [A, C], and then adds D at 1, giving [A, D, C].
     */
    private fun FittingEngine.ModificationScope.replace(current: RemoteEffectInfo?, replacement: RemoteEffectInfo?) {
        with(fitActions) {
            // No RemoteEffect object is stored; the effect is looked up by slot index whenever the
            // action is performed or reverted. The content of current is not used, only whether it
            // is null.
            current?.let { removeRemoteEffect(fit.currentEffects[slotIndex]) }
            // The enabled state is set on the effect that addRemoteEffect returns, so a disabled
            // effect is restored as disabled.
            replacement?.let { setEnabled(addRemoteEffect(fit, it.sourceFit, slotIndex), it.enabled) }
        }
    }
}

/**
 * The fit opener of the window the composable is in; null where no fit can be opened.
 */
val LocalFitOpener = staticCompositionLocalOf<FitOpener?> { null }

/**
 * The handle of [fit] in the fit repository; null for a fit that is not there.
 */
private fun fitHandleOf(fit: Fit): FitHandle? = with(FittingContext.fitRepository) {
    // Linear scan of all handles, comparing the engine fit of each one; the first match wins. This
    // runs on every composition of a RemoteFitEffectRow.
    fitHandles.firstOrNull { engineFitOf(it) == fit }
}

/**
 * A field to choose a fit of the repository, other than [targetFit], by its name.
 */
@Composable
private fun GridScope.GridRowScope.EditedRemoteFitRowContent(
    targetFit: Fit,
    onFitSelected: (Fit) -> Unit,
    onEditingCancelled: () -> Unit,
) = EditedRowContent {
    val fitRepository = FittingContext.fitRepository
    // The selector works on repository handles, and a chosen handle is turned back into its engine
    // fit before being passed on.
    ItemSelector(
        onItemSelected = { fitHandle: FitHandle -> onFitSelected(fitRepository.engineFitOf(fitHandle)) },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = { query ->
            val fitHandles = fitRepository.fitHandles.filter { fitRepository.engineFitOf(it) != targetFit }
            // A blank query lists all of them.
            if (query.isBlank()) fitHandles.sortedBy { it.name } else FittingContext.autoSuggest.matching(fitHandles, query) { it.name }
        },
        itemText = { it.name },
        hint = "Fit name",
    )
}

/**
 * The row of the remote effect [remoteEffect] at [slotIndex] of the effects of [fitActions]' kind
 * on [fit]: it can be enabled and disabled, replaced by the effect of another fit and removed, and
 * its source fit opened.
 */
@Composable
private fun GridScope.RemoteFitEffectRow(
    rowIndex: Int,
    fit: Fit,
    remoteEffect: RemoteEffect,
    slotIndex: Int,
    fitActions: RemoteEffectFitActions,
) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val fitOpener = LocalFitOpener.current
    val enabled by remoteEffect.enabled.property.collectAsState()
    // Null when the source fit has no handle in the repository. In that case there is no Open Fit
    // action and the name cell stays empty.
    val sourceFitHandle = fitHandleOf(remoteEffect.source)
    // Every edit, including a toggle, is a full replacement at slotIndex. The previous effect is
    // captured from the current source and enabled state.
    fun replaceWith(replacement: RemoteEffectInfo?) = undoRedoQueue.performAndAppend(
        RemoteEffectReplacement(fit, fitActions, slotIndex, RemoteEffectInfo(remoteEffect.source, enabled), replacement)
    )
    // Toggling re-adds the same source fit with the enabled state flipped.
    val toggleEnabled = { replaceWith(RemoteEffectInfo(remoteEffect.source, !enabled)) }
    // listOfNotNull drops Open Fit when either the source handle or the window's fit opener is
    // missing.
    val contextActions = listOfNotNull(
        sourceFitHandle?.let { fitHandle ->
            fitOpener?.let {
                SlotContextAction("Open Fit", FitEditorKeyShortcuts.OpenRemoteEffectSource) { it.openFitPreferCurrentWindow(fitHandle) }
            }
        },
        SlotContextAction.clear { replaceWith(null) },
        SlotContextAction.toggleEnabledState(toggleEnabled),
    )
    SlotRow(
        rowIndex = rowIndex,
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedRemoteFitRowContent(
                targetFit = fit,
                onFitSelected = { sourceFit ->
                    if (sourceFit != remoteEffect.source) replaceWith(RemoteEffectInfo(sourceFit, enabled))
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = {
            cell(0) {
                // Pressing the state icon toggles the enabled state directly, the same way the
                // context action does.
                Icons.FitItemEnabledState(enabled, Modifier.fillMaxSize().onMousePress(consumeEvent = true) { toggleEnabled() })
            }
            cell(1, colSpan = FitEditorColumnCount - 1) {
                // Shows an empty name when the source fit has no handle in the repository.
                Text(sourceFitHandle?.name.orEmpty(), Modifier.align(Alignment.CenterStart), maxLines = 1)
            }
        },
    )
}

/**
 * The row of the drone effect [droneGroup], at [slotIndex] of the drone effects on [fit]: its
 * drones can be made active or inactive, added or taken away one at a time, replaced, cut,
 * copied, pasted over and removed.
 */
@Composable
private fun GridScope.RemoteDroneEffectRow(rowIndex: Int, fit: Fit, droneGroup: DroneGroup, slotIndex: Int) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboardManager = LocalClipboardManager.current
    val isActive by droneGroup.activeProperty.collectAsState()
    val size by droneGroup.sizeProperty.collectAsState()
    val droneType = droneGroup.type
    // Each replacement captures the group's current type, size and active state as the previous
    // value, so it can be undone.
    fun replaceWith(replacement: RemoteDroneEffectInfo?) = undoRedoQueue.performAndAppend(
        DroneEffectReplacement(fit, slotIndex, RemoteDroneEffectInfo(droneType, size, isActive), replacement)
    )
    val toggleActive = { replaceWith(RemoteDroneEffectInfo(droneType, size, !isActive)) }
    // Shared by add-one and remove-one, which pass their amount. Results below 1 are ignored: a
    // group of 1 with amount -1 would become 0, so nothing happens. Taking the whole group away
    // goes through clear or cut.
    val addAmount = { amount: Int ->
        if (size + amount >= 1) replaceWith(RemoteDroneEffectInfo(droneType, size + amount, isActive))
    }
    val contextActions = listOf(
        SlotContextAction.cutToClipboard(clipboardManager, { replaceWith(null) }, droneGroup::clipboardText),
        SlotContextAction.copyToClipboard(clipboardManager, droneGroup::clipboardText),
        SlotContextAction.pasteFromClipboard(clipboardManager, ::droneGroupAndAmountFromClipboardText) { (pastedType, amount) ->
            replaceWith(RemoteDroneEffectInfo(pastedType, amount ?: size, isActive))
        },
        SlotContextAction.clear { replaceWith(null) },
        SlotContextAction.addOneItem(addAmount),
        SlotContextAction.removeOneItem(addAmount, showInContextMenu = true),
        SlotContextAction.togglePrimaryState(toggleActive),
    )
    SlotRow(
        rowIndex = rowIndex,
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            EditedRemoteDroneRowContent(
                onDroneSelected = { newType ->
                    if (newType != droneType) replaceWith(RemoteDroneEffectInfo(newType, size, isActive))
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = {
            cell(0) {
                Icons.DroneGroupState(isActive, Modifier.fillMaxSize().onMousePress(consumeEvent = true) { toggleActive() })
            }
            cell(1, colSpan = 3) {
                // The text spans columns 1 to 3, followed by the range in column 4 and the effect
                // on this fit in column 5.
                Text(droneGroupDisplayText(size, droneType), Modifier.align(Alignment.CenterStart), maxLines = 1)
            }
            cell(4) {
                NumericCellContentWithTooltip(displayedDroneRange(droneGroup))
            }
            cell(5) {
                NumericCellContentWithTooltip(displayedDroneEffect(droneGroup, targetFit = fit))
            }
        },
    )
}

/**
 * A selector over the drone types offered by the auto-suggest, showing each type's name.
 */
@Composable
private fun GridScope.GridRowScope.EditedRemoteDroneRowContent(
    onDroneSelected: (DroneType) -> Unit,
    onEditingCancelled: () -> Unit,
) = EditedRowContent {
    ItemSelector(
        onItemSelected = onDroneSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = FittingContext.autoSuggest.droneTypes,
        suggestedItemContent = { droneType, _ -> Text(droneType.name) },
        hint = "Drone name",
    )
}

/**
 * The empty row that adds the effect of a fit, chosen by name, as the last effect of
 * [fitActions]' kind on [fit].
 */
@Composable
private fun GridScope.EmptyRemoteFitEffectRow(rowIndex: Int, fit: Fit, fitActions: RemoteEffectFitActions, text: String) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    SlotRow(
        rowIndex = rowIndex,
        editedRowContent = { onEditingCompleted ->
            EditedRemoteFitRowContent(
                targetFit = fit,
                onFitSelected = { sourceFit ->
                    val slotIndex = with(fitActions) { fit.currentEffects.size }
                    undoRedoQueue.performAndAppend(
                        RemoteEffectReplacement(fit, fitActions, slotIndex, null, RemoteEffectInfo(sourceFit, enabled = true))
                    )
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = { EmptySlotRow(text) },
    )
}

/**
 * The empty row that adds active drones as the last drone effect on [fit]: a drone type chosen
 * by name, as many as a character controls, or the drones pasted.
 */
@Composable
private fun GridScope.EmptyRemoteDroneEffectRow(rowIndex: Int, fit: Fit) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboardManager = LocalClipboardManager.current
    fun add(droneType: DroneType, size: Int) {
        // The new group goes after the auxiliary fit's fitted drone groups. The index is 0 when
        // there is no auxiliary fit yet.
        val slotIndex = fit.auxiliaryFit.value?.drones?.fitted?.size ?: 0
        // Newly added drones always start active.
        undoRedoQueue.performAndAppend(DroneEffectReplacement(fit, slotIndex, null, RemoteDroneEffectInfo(droneType, size, isActive = true)))
    }
    SlotRow(
        rowIndex = rowIndex,
        contextActions = listOf(
            SlotContextAction.pasteFromClipboard(clipboardManager, ::droneGroupAndAmountFromClipboardText) { (droneType, amount) ->
                add(droneType, amount ?: 1)
            }
        ),
        editedRowContent = { onEditingCompleted ->
            EditedRemoteDroneRowContent(
                onDroneSelected = { droneType ->
                    add(droneType, fit.drones.activeCount.total.value)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = { EmptySlotRow("Add Hostile Drones...") },
    )
}

/**
 * A section of the effects of [fitActions]' kind on [fit] ([effects] holds them, with the
 * effect of the auxiliary fit among the hostile and friendly ones): the title, a row for each
 * effect, an empty row to add an effect, and then [extraRows]. Returns the number of rows.
 */
@Composable
private fun GridScope.RemoteFitEffectSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    fit: Fit,
    title: String,
    addText: String,
    fitActions: RemoteEffectFitActions,
    effects: Property<List<RemoteEffect>>,
    extraRows: @Composable GridScope.(firstRowIndex: Int) -> Int = { 0 },
): Int {
    // rowIndex is post-incremented for each row placed, starting with the title at firstRowIndex.
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString(title))
    // Uses the same auxiliary-fit filter as the fit actions, so each row's slotIndex matches the
    // index RemoteEffectReplacement uses.
    val effectsOfFits = effects.collectAsState().value.filter { !it.isByAuxiliaryFit }
    effectsOfFits.forEachIndexed { slotIndex, remoteEffect ->
        RemoteFitEffectRow(rowIndex++, fit, remoteEffect, slotIndex, fitActions)
    }
    EmptyRemoteFitEffectRow(rowIndex++, fit, fitActions, addText)
    // extraRows receives the next free row index and returns how many rows it placed.
    rowIndex += extraRows(rowIndex)
    // For example, two effects and no extra rows give 1 title + 2 effect rows + 1 empty row = 4.
    return rowIndex - firstRowIndex
}

/**
 * Command effects use the shared layout with no extra rows.
 */
@Composable
fun GridScope.CommandEffectSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int =
    RemoteFitEffectSection(firstRowIndex, isFirst, fit, "Command Effects", "Add Command Fit...",
        CommandEffectFitActions, fit.commandEffects)

/**
 * The hostile fits acting on [fit], then the hostile drones (its drone effects).
 */
@Composable
fun GridScope.HostileEffectSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int =
    RemoteFitEffectSection(firstRowIndex, isFirst, fit, "Hostile Effects", "Add Hostile Fit...",
        HostileEffectFitActions, fit.hostileEffects) { firstDroneRowIndex ->
        var rowIndex = firstDroneRowIndex
        // With no auxiliary fit there are no drone rows, but the empty row for adding drones is
        // still shown.
        val auxiliaryFit = fit.auxiliaryFit.collectAsState().value
        val droneGroups = auxiliaryFit?.drones?.fittedProperty?.collectAsState()?.value.orEmpty()
        droneGroups.forEachIndexed { slotIndex, droneGroup ->
            RemoteDroneEffectRow(rowIndex++, fit, droneGroup, slotIndex)
        }
        EmptyRemoteDroneEffectRow(rowIndex++, fit)
        // The extra rows are the drone groups plus the one empty row, for example 3 for two
        // groups.
        rowIndex - firstDroneRowIndex
    }

/**
 * Friendly effects use the shared layout with no extra rows.
 */
@Composable
fun GridScope.FriendlyEffectSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int =
    RemoteFitEffectSection(firstRowIndex, isFirst, fit, "Friendly Effects", "Add Friendly Fit...",
        FriendlyEffectFitActions, fit.friendlyEffects)
