/*
 * Defines undoable edits that swap one fitted booster, implant or drone group for another, run
 * inside a fitting engine modification scope supplied by FitEditingAction. Each holds the before
 * and after as plain info objects and reverts by running the same replace with the two swapped.
 * Boosters and implants are found through their type's slot index, drone groups through their
 * position among the fit's fitted groups.
 */
package ixlavik.ui.fiteditor

import eve.data.BoosterType
import eve.data.DroneType
import eve.data.ImplantType

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * A booster as it is fitted: its type and whether it is enabled.
 */
class BoosterInfo(val type: BoosterType, val enabled: Boolean)

/**
 * Replaces the booster [old] with [new] in their slot. A null [old] means the slot was empty, and
 * a null [new] empties it.
 */
class BoosterReplacement(
    fit: Fit,
    private val old: BoosterInfo?,
    private val new: BoosterInfo?,
) : FitEditingAction(fit) {

    override fun FittingEngine.ModificationScope.performEdit() = replace(old, new)

    override fun FittingEngine.ModificationScope.revertEdit() = replace(new, old)

    /**
     * Both null does nothing. With a replacement, only the fitting call is made, and the fitted
     * booster then gets the recorded enabled state. With old null and new X, perform fits X and
     * revert, replace(X, null), removes the booster at X's slot index.
     */
    private fun FittingEngine.ModificationScope.replace(current: BoosterInfo?, replacement: BoosterInfo?) {
        if (replacement == null) {
            current?.let { removeBooster(fit, it.type.slotIndex) }
        } else {
            setEnabled(fitBooster(fit, replacement.type), replacement.enabled)
        }
    }
}

/**
 * An implant as it is fitted: its type and whether it is enabled.
 */
class ImplantInfo(val type: ImplantType, val enabled: Boolean)

/**
 * Replaces the implant [previousImplant] with [newImplant] in their slot. A null
 * [previousImplant] means the slot was empty, and a null [newImplant] empties it.
 */
class ImplantReplacement(
    fit: Fit,
    private val previousImplant: ImplantInfo?,
    private val newImplant: ImplantInfo?,
) : FitEditingAction(fit) {

    override fun FittingEngine.ModificationScope.performEdit() = replace(previousImplant, newImplant)

    override fun FittingEngine.ModificationScope.revertEdit() = replace(newImplant, previousImplant)

    /**
     * Works as the booster version: a null replacement removes the current implant by its type's
     * slot index; otherwise the replacement is fitted and given its recorded enabled state.
     */
    private fun FittingEngine.ModificationScope.replace(current: ImplantInfo?, replacement: ImplantInfo?) {
        if (replacement == null) {
            current?.let { removeImplant(fit, it.type.slotIndex) }
        } else {
            setEnabled(fitImplant(fit, replacement.type), replacement.enabled)
        }
    }
}

/**
 * A drone group as it is fitted: its place among the fit's drone groups, the type and number of
 * its drones, and whether it is active; a null [isActive] leaves that to the fitting engine.
 */
class DroneGroupInfo(
    val slotIndex: Int,
    val droneType: DroneType,
    val size: Int,
    val isActive: Boolean?,
)

/**
 * Replaces the drone group [previous] with [replacement]. A null [previous] adds the replacement
 * at its slot index, and a null [replacement] removes the previous group.
 */
class DroneGroupReplacement(
    fit: Fit,
    private val previous: DroneGroupInfo?,
    private val replacement: DroneGroupInfo?,
) : FitEditingAction(fit) {

    override fun FittingEngine.ModificationScope.performEdit() = replace(previous, replacement)

    override fun FittingEngine.ModificationScope.revertEdit() = replace(replacement, previous)

    private fun FittingEngine.ModificationScope.replace(current: DroneGroupInfo?, replacement: DroneGroupInfo?) {
        // The current group is removed before the replacement is added, and it is looked up by
        // index at that moment, so fit.drones.fitted must hold a group at that index. Reverting
        // removes the group at the replacement's index and adds the previous one back at its own.
        current?.let { removeDroneGroup(fit.drones.fitted[it.slotIndex]) }
        replacement?.let {
            val droneGroup = addDroneGroup(fit, it.droneType, it.size, it.slotIndex)
            // A null isActive leaves the new group in whatever active state addDroneGroup gave it.
            it.isActive?.let { isActive -> setActive(droneGroup, isActive) }
        }
    }
}
