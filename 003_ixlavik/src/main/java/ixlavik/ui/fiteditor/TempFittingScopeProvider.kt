/*
 * Keeps a temporary fitting scope's fit in step with an edited fit, copying only its subsystems,
 * implants and rigs. The constructor syncs once. After that, a composable call marks the copy
 * stale whenever the watched flows change, and the next request for the scope re-syncs before
 * returning it. Each sync runs three blocking modification passes on the scope, one per item kind.
 * Each pass compares types slot by slot, changes only the slots that differ, then copies enabled
 * states.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import eve.data.ModuleSlotType
import eve.data.SubsystemType
import kotlinx.coroutines.runBlocking
import ixlavik.TempFittingScope
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState

@Stable
class TempFittingScopeProvider(
    private val editedFit: Fit,
    private val fittingScope: TempFittingScope,
) {

    /**
     * Whether the temp fit matches the edited fit. getTempFittingScope syncs it when it does not,
     * and every run of markIfNeedsUpdating marks it out of date.
     */
    private var isUpToDate: Boolean = false

    init {
        // isUpToDate stays false after this sync, so the first getTempFittingScope call runs
        // update again.
        update()
    }

    fun getTempFittingScope(): TempFittingScope {
        if (!isUpToDate) {
            update()
            // The flag is set only after update returns, so if update throws, the next call
            // retries the sync.
            isUpToDate = true
        }
        return fittingScope
    }

    @Composable
    fun markIfNeedsUpdating() {
        // The collected values are not used; reading them makes this recompose whenever the fit's subsystems,
        // implants or rigs change, which marks the temp fit as out of date.
        val fitSubsystems = editedFit.subsystemFlowByKind?.mapValues {
            it.switchableCollectAsState().value
        }

        val fitImplants = editedFit.implants.slotFlows
            .map { it.switchableCollectAsState().value }
        val fitImplantsEnabledStates = fitImplants.map {
            it?.enabled?.property?.collectAsState()?.value
        }

        val fitRigs = editedFit.modules
            .allSlotFlows(ModuleSlotType.RIG)
            .map { it.switchableCollectAsState().value }
        val fitRigsEnabledStates = fitRigs.map {
            it?.enabled?.property?.collectAsState()?.value
        }

        // This runs on every recomposition, even one not caused by the watched values, so any
        // recomposition forces the next getTempFittingScope call to re-sync.
        isUpToDate = false
    }

    private fun update() {
        val fitSubsystems = editedFit.requiredSubsystemByKind
        // A null requiredSubsystemByKind skips the subsystem pass entirely; the implant and rig
        // passes still run.
        if (fitSubsystems != null)
            runBlocking {
                // The !! assumes the temp fit has subsystems whenever the edited fit does, and
                // throws otherwise.
                val tempFitSubsystemFlows = fittingScope.tempFit.subsystemFlowByKind!!
                fittingScope.modify { modification ->
                    SubsystemType.Kind.entries.forEach { subsystemKind ->
                        val fitSubsystemType = fitSubsystems[subsystemKind].type
                        val tempFitSubsystemType = tempFitSubsystemFlows[subsystemKind].value?.type
                        // setSubsystem is called only for kinds whose types differ: if one kind
                        // differs out of all entries, exactly one call is made.
                        if (fitSubsystemType != tempFitSubsystemType) {
                            modification.setSubsystem(
                                fittingScope.tempFit,
                                fitSubsystemType,
                            )
                        }
                    }
                }
            }


        val fitImplants = editedFit.implants.slotFlows.map { it.value }
        // Enabled states are read here, before modify runs, and applied per slot inside the block.
        val fitImplantsEnabledStates = fitImplants.map { it?.enabled?.property?.value }

        runBlocking {
            val tempFitImplants = fittingScope.tempFit.implants.slots
            fittingScope.modify { modification ->
                fitImplants.forEachIndexed { slotIndex, fitImplant ->
                    val fitImplantType = fitImplant?.type
                    // The temp fit's slots are indexed by the edited fit's slot positions, so both
                    // lists are expected to have the same length.
                    val tempFitImplant = tempFitImplants[slotIndex]
                    val tempFitImplantType = tempFitImplant?.type
                    val updatedTempFitImplant =
                        if (fitImplantType != tempFitImplantType) {
                            // On a type mismatch, any temp implant is removed first, then the
                            // edited type is fitted. For example, temp A against edited B removes
                            // A and fits B. Edited empty against temp A removes A and yields null.
                            val removeExistingTempFitImplant =
                                if (tempFitImplantType != null) {
                                    modification.removeImplant(
                                        fittingScope.tempFit,
                                        slotIndex,
                                    )
                                    null
                                } else tempFitImplant
                            if (fitImplantType != null) {
                                // fitImplant takes no slot index, so placement is left to the
                                // modification.
                                modification.fitImplant(fittingScope.tempFit, fitImplantType)
                            } else removeExistingTempFitImplant
                        } else tempFitImplant
                    // Enabled state is copied even when types match, so toggling an implant in the
                    // edited fit is mirrored. The !! relies on every non-null edited implant
                    // having an enabled value.
                    if (updatedTempFitImplant != null) {
                        modification.setEnabled(
                            updatedTempFitImplant,
                            fitImplantsEnabledStates[slotIndex]!!
                        )
                    }
                }
            }
        }


        val fitRigs = editedFit.modules.allSlotFlows(ModuleSlotType.RIG).map { it.value }
        val fitRigsEnabledStates = fitRigs.map { it?.enabled?.property?.value }

        runBlocking {
            val tempFitRigs = fittingScope.tempFit.modules.allSlotFlows(ModuleSlotType.RIG)
            fittingScope.modify { modification ->
                fitRigs.forEachIndexed { slotIndex, fitRig ->
                    val fitRigType = fitRig?.type
                    // Rig slots are read through their flows' current values, whereas implants
                    // read the slots list directly.
                    val tempFitRig = tempFitRigs[slotIndex].value
                    val tempFitRigType = tempFitRig?.type
                    val updatedTempFitRig =
                        if (fitRigType != tempFitRigType) {
                            val removeExistingTempFitRig =
                                if (tempFitRigType != null) {
                                    modification.removeModule(
                                        fittingScope.tempFit,
                                        ModuleSlotType.RIG,
                                        slotIndex,
                                    )
                                    null
                                } else tempFitRig
                            if (fitRigType != null) {
                                // Unlike implants, rigs are fitted at the explicit slotIndex,
                                // which keeps positions aligned between the two fits.
                                modification.fitModule(
                                    fittingScope.tempFit,
                                    fitRigType,
                                    slotIndex,
                                )
                            } else removeExistingTempFitRig
                        } else tempFitRig
                    // As with implants, a null result means the slot ends empty and no enabled
                    // state is set.
                    if (updatedTempFitRig != null) {
                        modification.setEnabled(
                            updatedTempFitRig,
                            fitRigsEnabledStates[slotIndex]!!
                        )
                    }
                }
            }
        }
    }

}
