/*
 * Ties the edit actions of a slot row to the row's place in the composition, so actions made for
 * an earlier slot, fit or undo queue refuse to edit. rememberSlotActions keeps one
 * SlotActionContext for each such triple, marks it stale when it is disposed, and builds the
 * actions once against it.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import eve.data.ImplantType
import eve.data.TacticalModeType

import ixlavik.fitting.Fit

/**
 * What the actions of a slot know of their own use: they are [stale] once the slot row that made
 * them has left the composition, or remade them for another slot, fit or queue. A stale action
 * must not edit the fit, as it would edit a slot the user no longer sees.
 */
class SlotActionContext {

    var stale: Boolean = false
        internal set
}

/**
 * Makes the actions of the slot [slotIndex] of [fit] with [factory], once for the slot, fit and
 * queue; the actions made before for another of them become stale.
 */
@Composable
fun <T> rememberSlotActions(
    fit: Fit,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue,
    factory: SlotActionContext.() -> T,
): T {
    // Keyed on all three values, so a change to any of them gives a fresh context and, below,
    // fresh actions.
    val context = remember(fit, slotIndex, undoRedoQueue) { SlotActionContext() }
    DisposableEffect(context) {
        // DisposableEffect disposes the old effect both when the row leaves and when the context
        // key changes, so the old actions see stale as true in either case.
        onDispose { context.stale = true }
    }
    // Keyed on the context alone, so the factory runs once per context and its captured values are
    // not refreshed until one of the three keys changes.
    return remember(context) { context.factory() }
}

/**
 * The edits an implant slot makes.
 */
class ImplantSlotActions(
    val fit: (ImplantType, preserveEnabledState: Boolean) -> Unit,
    val clear: () -> Unit,
    val toggleEnabled: () -> Unit,
) {
    /**
     * true keeps the current enabled state; false leaves the enabled state to fit's default.
     */
    fun fitPreservingEnabledState(implantType: ImplantType) = fit(implantType, true)
    fun fitWithDefaultEnabledState(implantType: ImplantType) = fit(implantType, false)
}

/**
 * The edit of the tactical mode slot: [set] switches the fit to the given mode.
 */
class TacticalModeActions(
    val set: (TacticalModeType) -> Unit,
)
