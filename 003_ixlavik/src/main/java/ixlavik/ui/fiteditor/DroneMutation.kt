/*
 * Provides the drone mutation dialog and the suspend helpers that apply its edits and undo them.
 * The dialog keeps its own chosen type and attribute values, reports a mutaplasmid choice through
 * changeDroneType and the release of a slider through updateAttributes. replaceDroneMutation
 * reverts the previous type replacement before making the new one, so several choices in one
 * session leave only the last. saveDroneMutation rebuilds the fitted mutated type with new values.
 * DroneMutationUndoAction bundles a session's type replacement and final values into one undo/redo
 * step, replaying them in that order.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.RadioButton
import androidx.compose.material.Slider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import java.util.Locale

import eve.data.Attribute
import eve.data.DroneType

import ixlavik.FittingContext
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.UndoRedoAction

/**
 * A dialog to mutate [droneType]: choosing a mutaplasmid passes the newly mutated type to
 * [changeDroneType]; then each mutated attribute can be set within its range, and each value set
 * is passed to [updateAttributes]; "Reset" passes null, to go back to the values the dialog
 * started with.
 */
@Composable
fun DroneMutationDialog(
    droneType: DroneType,
    changeDroneType: (DroneType) -> Unit,
    updateAttributes: (Array<Pair<Attribute<*>, Double>>?) -> Unit,
    onCloseRequest: () -> Unit,
) {
    val eveData = FittingContext.eveData
    val baseType = droneType.baseType
    // The mutaplasmid list is computed once for each base type.
    val mutaplasmids = remember(baseType) { eveData.mutaplasmidsFor(baseType) }
    // Keyed on droneType, so a different drone type passed in discards the local choice.
    var mutatedType by remember(droneType) { mutableStateOf(droneType) }
    val mutation = mutatedType.mutation
    // Keyed on mutatedType, so choosing a mutaplasmid reloads the values from the new type; an
    // unmutated type has no mutation, gives an empty map and shows no sliders.
    var values by remember(mutatedType) { mutableStateOf(mutation?.mutatedValues.orEmpty()) }

    DialogWindow(
        onCloseRequest = onCloseRequest,
        state = rememberDialogState(size = DpSize(480.dp, 560.dp)),
        title = "Mutate ${baseType.name}",
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.padding(IxlavikTheme.spacing.medium).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
            ) {
                Text(mutatedType.name)
                for (mutaplasmid in mutaplasmids) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Clicking the mutaplasmid already in use does nothing, so no needless
                        // type replacement is reported; a new one starts from the default mutated
                        // name and an empty value map.
                        RadioButton(
                            selected = mutation?.mutaplasmid == mutaplasmid,
                            onClick = {
                                if (mutation?.mutaplasmid != mutaplasmid) {
                                    val newType = baseType.mutated(
                                        eveData,
                                        mutaplasmid,
                                        eveData.defaultMutatedName(baseType, mutaplasmid),
                                        emptyMap(),
                                    )
                                    mutatedType = newType
                                    changeDroneType(newType)
                                }
                            },
                        )
                        Text(mutaplasmid.name)
                    }
                }
                if (mutation != null) {
                    for ((attribute, value) in values) {
                        // Each attribute's range comes from the mutaplasmid applied to the base
                        // type, and it bounds both the slider and the stored value.
                        val range = mutation.mutaplasmid.valueRange(attribute, baseType)
                        // Formatted with Locale.US grouping and two decimals, so 1234.5 shows as
                        // "1,234.50" whatever the system locale.
                        Text("${attribute.name}: ${String.format(Locale.US, "%,.2f", value)}")
                        // The slider works in Float, and rounded range ends can let a value fall
                        // just outside the Double range, which coerceIn brings back; the whole map
                        // is reported only when a drag ends, not on every step.
                        Slider(
                            value = value.toFloat(),
                            onValueChange = { newValue ->
                                values = values + (attribute to newValue.toDouble().coerceIn(range))
                            },
                            valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
                            onValueChangeFinished = { updateAttributes(values.toList().toTypedArray()) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
                    // Disabled while no mutaplasmid is chosen, as there are then no values to
                    // reset.
                    Button(
                        onClick = {
                            values = droneType.mutation?.mutatedValues.orEmpty()
                            updateAttributes(null)
                        },
                        enabled = mutation != null,
                        modifier = Modifier.width(96.dp),
                    ) {
                        Text("Reset")
                    }
                    Button(onClick = onCloseRequest, modifier = Modifier.width(96.dp)) {
                        Text("Close")
                    }
                }
            }
        }
    }
}

/**
 * Replaces the type of a drone group with [replacementDroneType] through [actions], first
 * reverting [previousAction], the replacement made before in the same mutation dialog, so that
 * only the last one counts. Returns the replacement, or null if it changes nothing.
 */
suspend fun replaceDroneMutation(
    replacementDroneType: DroneType,
    actions: DroneSlotActions,
    previousAction: FitEditingAction?,
): FitEditingAction? {
    // Reverting first puts the fit back to its state before this dialog's earlier choice, so at
    // most one replacement from the session is ever applied.
    previousAction?.revert()
    // When the new choice changes nothing, the earlier replacement has still been reverted, and
    // the null return means nothing from the session stays applied.
    val action = actions.replaceDroneAction(replacementDroneType) ?: return null
    action.perform()
    return action
}

/**
 * Sets the mutated attribute [values] of the mutated [droneType] fitted in [fit], replacing it
 * with the same mutation with these values.
 */
suspend fun saveDroneMutation(fit: Fit, droneType: DroneType, values: Array<Pair<Attribute<*>, Double>>) {
    val mutation = droneType.mutation ?: return
    // Only the first group with exactly this type is changed; with no such group the call does
    // nothing.
    val slotIndex = fit.drones.fitted.indexOfFirst { it.type == droneType }
    if (slotIndex == -1) return
    val droneGroup = fit.drones.fitted[slotIndex]
    // Keeps the mutation's mutaplasmid and name and uses only the values given.
    val mutatedType = droneType.baseType.mutated(FittingContext.eveData, mutation.mutaplasmid, mutation.name, values.toMap())
    // Performed directly rather than queued, since the undo step for the whole session is the
    // DroneMutationUndoAction.
    DroneGroupReplacement(
        fit,
        previous = DroneGroupInfo(slotIndex, droneType, droneGroup.size, droneGroup.isActive),
        replacement = DroneGroupInfo(slotIndex, mutatedType, droneGroup.size, droneGroup.isActive),
    ).perform()
}

/**
 * The edits of one session of the drone mutation dialog, already made when it closes: the
 * replacement of the drone group's type ([droneTypeFittingAction]), if any, and then the
 * [replacement] values of its mutated attributes, if any, which had the
 * [previousMutatedAttributeValues] before.
 */
class DroneMutationUndoAction(
    private val replacement: Array<Pair<Attribute<*>, Double>>?,
    private val fit: Fit,
    private val droneTypeFittingAction: FitEditingAction?,
    private val droneGroupSlotIndex: Int,
    private val previousMutatedAttributeValues: Array<Pair<Attribute<*>, Double>>?,
) : UndoRedoAction {

    override suspend fun perform() {
        // The type replacement comes first, because the values step reads whichever type is fitted
        // at the slot, which is by then the replaced one.
        droneTypeFittingAction?.perform()
        replacement?.let { saveDroneMutation(fit, fit.drones.fitted[droneGroupSlotIndex].type, it) }
    }

    /**
     * Reverting the type replacement brings back the previous type with its own values;
     * otherwise the previous values are set again.
     */
    override suspend fun revert() {
        if (droneTypeFittingAction != null) {
            droneTypeFittingAction.revert()
        } else if (replacement != null) {
            // With no previous values recorded, revert restores nothing here.
            previousMutatedAttributeValues?.let { saveDroneMutation(fit, fit.drones.fitted[droneGroupSlotIndex].type, it) }
        }
    }
}
