/*
 * Owns every fit and makes changes to them one at a time. All mutations go through modify, which
 * holds a coroutine mutex, runs the caller's block in a ModificationScope and then recomputes the
 * fits the block marked. Each scope method writes a flow or list on a fit and then records that
 * fit as changed. Module and drone effects on a fit are held by an auxiliary fit with a bare hull.
 * That fit is created on first use and added to the target's hostile and friendly effect lists.
 */
package ixlavik.fitting

import eve.data.AttributeModifier
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds fits built from [eveData] and computes their values. Fits change only inside [modify],
 * one modification at a time.
 */
class FittingEngine(val eveData: EveData) {

    /**
     * Makes modify calls run one after another, so a recomputation never overlaps another change.
     */
    private val mutex = Mutex()

    /**
     * The live fits in insertion order, auxiliary fits included; recomputeOrder receives this set
     * together with the changed fits.
     */
    private val fits = LinkedHashSet<Fit>()

    /**
     * The type of the character: it has no values of its own, so its attributes start at their
     * defaults.
     */
    internal val characterType: EveItemType = object : EveItemType(
        itemId = 0,
        name = "Character",
        groupId = 0,
        volume = 0.0,
        attributeValues = emptyMap(),
        modifiers = emptyList(),
        requiredSkillIds = emptySet(),
        mutation = null,
    ) {}

    /**
     * The ship of auxiliary fits: a hull without values or bonuses, holding the module and drone
     * effects on another fit.
     */
    private val auxiliaryShipType = ShipType(
        itemId = 0,
        name = "Auxiliary",
        groupId = 0,
        volume = 0.0,
        attributeValues = emptyMap(),
        modifiers = emptyList(),
        requiredSkillIds = emptySet(),
        hasTacticalModes = false,
        usesSubsystems = false,
    )

    /**
     * Runs [block], then recomputes the values of every fit it changed and of the fits these act
     * on, so that when this returns every changed property has its new value.
     */
    suspend fun <T> modify(block: ModificationScope.() -> T): T = mutex.withLock {
        // A fresh scope for each call, so its set of changed fits starts empty.
        val scope = ModificationScope()
        // Recomputation runs in finally, so fits changed before a failure in the block still get
        // values that match their new state; the exception then propagates to the caller.
        try {
            scope.block()
        } finally {
            for (fit in recomputeOrder(scope.changedFits, fits))
                fit.recompute()
        }
    }

    /**
     * The changes that can be made to fits inside [modify].
     */
    inner class ModificationScope internal constructor() {

        /**
         * A linked set, so marking a fit twice records it once and keeps the order of first
         * change.
         */
        internal val changedFits = LinkedHashSet<Fit>()

        internal fun changed(fit: Fit) {
            changedFits += fit
        }

        /**
         * A new fit joins the engine and is marked changed, so its values are computed when modify
         * ends.
         */
        fun newFit(shipType: ShipType): Fit = Fit(this@FittingEngine, shipType).also {
            fits += it
            changed(it)
        }

        /**
         * Removes [fit] with its auxiliary fit, and the effects it has on other fits.
         */
        fun removeFit(fit: Fit) {
            // The auxiliary fit is removed together with its owner; any other fit that loses an
            // effect from the removed fit is marked for recomputation.
            fits -= fit
            fit.auxiliaryFit.value?.let { fits -= it }
            for (other in fits) {
                for (effects in listOf(other.commandEffectList, other.hostileEffectList, other.friendlyEffectList)) {
                    // Only lists that hold an effect from this fit are rewritten, so fits that are
                    // not affected are not marked.
                    if (effects.value.any { it.source == fit }) {
                        effects.value = effects.value.filter { it.source != fit }
                        changed(other)
                    }
                }
            }
        }

        /**
         * Fits [moduleType] in the slot [slotIndex] of its rack, replacing the module there. The
         * module is active if it can be, otherwise online.
         */
        fun fitModule(fit: Fit, moduleType: ModuleType, slotIndex: Int): Module {
            // Example: a type whose maxState reaches ACTIVE starts active, and any other type
            // starts online.
            val state = if (moduleType.maxState >= AttributeModifier.State.ACTIVE) Module.State.ACTIVE else Module.State.ONLINE
            val module = Module(fit, moduleType, state)
            // The rack comes from the module type, so slotIndex counts within that rack.
            fit.modules.set(moduleType.slotType, slotIndex, module)
            changed(fit)
            return module
        }

        fun removeModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int) {
            fit.modules.set(slotType, slotIndex, null)
            changed(fit)
        }

        fun setState(module: Module, state: Module.State) {
            module.stateValue.value = state
            changed(module.fit)
        }

        /**
         * Loads a charge of [chargeType] in [module], replacing the loaded one.
         */
        fun setCharge(module: Module, chargeType: ChargeType) {
            // For a module whose charge state is null, nothing is loaded, but the fit is still
            // marked changed.
            module.loadedChargeState?.value = Charge(module, chargeType)
            changed(module.fit)
        }

        fun removeCharge(module: Module) {
            module.loadedChargeState?.value = null
            changed(module.fit)
        }

        fun setEnabled(module: Module, enabled: Boolean) = setEnabled(module.enabled, enabled, module.fit)

        fun setEnabled(implant: Implant, enabled: Boolean) = setEnabled(implant.enabled, enabled, implant.fit)

        fun setEnabled(booster: Booster, enabled: Boolean) = setEnabled(booster.enabled, enabled, booster.fit)

        /**
         * A remote effect changes the values of its target, so the target fit is the one marked.
         */
        fun setEnabled(remoteEffect: RemoteEffect, enabled: Boolean) =
            setEnabled(remoteEffect.enabled, enabled, remoteEffect.target)

        private fun setEnabled(enabledState: EnabledState, enabled: Boolean, fit: Fit) {
            enabledState.state.value = enabled
            changed(fit)
        }

        /**
         * Fits [implantType] in its slot, replacing the implant there.
         */
        fun fitImplant(fit: Fit, implantType: ImplantType): Implant =
            Implant(fit, implantType).also {
                fit.implants.set(implantType.slotIndex, it)
                changed(fit)
            }

        fun removeImplant(fit: Fit, slotIndex: Int) {
            fit.implants.set(slotIndex, null)
            changed(fit)
        }

        /**
         * Fits [boosterType] in its slot, replacing the booster there.
         */
        fun fitBooster(fit: Fit, boosterType: BoosterType): Booster =
            Booster(fit, boosterType).also {
                fit.boosters.set(boosterType.slotIndex, it)
                changed(fit)
            }

        fun removeBooster(fit: Fit, slotIndex: Int) {
            fit.boosters.set(slotIndex, null)
            changed(fit)
        }

        /**
         * Fits [subsystemType] in place of the subsystem of its kind.
         */
        fun setSubsystem(fit: Fit, subsystemType: SubsystemType) {
            fit.subsystemStates?.get(subsystemType.kind)?.value = Subsystem(fit, subsystemType)
            changed(fit)
        }

        fun setTacticalMode(fit: Fit, tacticalModeType: TacticalModeType) {
            fit.tacticalModeState?.value = TacticalMode(fit, tacticalModeType)
            changed(fit)
        }

        /**
         * Adds an inactive group of [size] drones of [droneType] after the fit's drone groups.
         */
        fun Fit.addDroneGroup(droneType: DroneType, size: Int): DroneGroup =
            addDroneGroup(this, droneType, size, drones.fitted.size)

        /**
         * Adds an inactive group of [size] drones of [droneType] at [index] among the drone groups
         * of [fit].
         */
        fun addDroneGroup(fit: Fit, droneType: DroneType, size: Int, index: Int): DroneGroup =
            DroneGroup(fit, droneType, size).also {
                // index can range from 0 to the current number of groups, as MutableList.add
                // requires; the change is made on a copy, and the property is then given the new
                // list.
                fit.drones.fittedValue.value = fit.drones.fitted.toMutableList().apply { add(index, it) }
                changed(fit)
            }

        fun removeDroneGroup(droneGroup: DroneGroup) {
            val fit = droneGroup.fit
            fit.drones.fittedValue.value = fit.drones.fitted - droneGroup
            changed(fit)
        }

        fun setActive(droneGroup: DroneGroup, active: Boolean) {
            droneGroup.activeValue.value = active
            changed(droneGroup.fit)
        }

        fun setSize(droneGroup: DroneGroup, size: Int) {
            droneGroup.sizeValue.value = size
            changed(droneGroup.fit)
        }

        fun Fit.addCargoItem(itemType: EveItemType, amount: Int): CargoItem =
            addCargoItem(this, itemType, amount, cargohold.contents.size)

        /**
         * Adds [amount] items of [itemType] at [index] among the contents of the cargo hold of [fit].
         */
        fun addCargoItem(fit: Fit, itemType: EveItemType, amount: Int, index: Int): CargoItem =
            CargoItem(fit, itemType, amount).also {
                // index can range from 0 to the current number of cargo entries, as
                // MutableList.add requires.
                fit.cargohold.contentsValue.value = fit.cargohold.contents.toMutableList().apply { add(index, it) }
                changed(fit)
            }

        fun removeCargoItem(cargoItem: CargoItem) {
            cargoItem.fit.cargohold.contentsValue.value -= cargoItem
            changed(cargoItem.fit)
        }

        fun setAmount(cargoItem: CargoItem, amount: Int) {
            cargoItem.amountValue.value = amount
            changed(cargoItem.fit)
        }

        /**
         * Adds the effects of [source] as the command effect at [slotIndex] of [target].
         */
        fun addCommandEffect(target: Fit, source: Fit, slotIndex: Int): RemoteEffect =
            RemoteEffect(source, target, isByAuxiliaryFit = false).also {
                // slotIndex counts among all command effects and can range from 0 to the current
                // count.
                target.commandEffectList.value = target.commandEffectList.value.toMutableList().apply { add(slotIndex, it) }
                changed(target)
            }

        /**
         * Adds the effects of [source] as the last command effect of this fit.
         */
        fun Fit.addCommandEffect(source: Fit): RemoteEffect = addCommandEffect(this, source, commandEffectList.value.size)

        fun removeCommandEffect(target: Fit, commandEffect: RemoteEffect) {
            target.commandEffectList.value -= commandEffect
            changed(target)
        }

        fun Fit.addHostileEffect(source: Fit): RemoteEffect =
            RemoteEffect(source, this, isByAuxiliaryFit = false).also {
                hostileEffectList.value += it
                changed(this)
            }

        fun Fit.addFriendlyEffect(source: Fit): RemoteEffect =
            RemoteEffect(source, this, isByAuxiliaryFit = false).also {
                friendlyEffectList.value += it
                changed(this)
            }

        /**
         * Adds the effects of [source] as the hostile effect at [slotIndex] among the hostile
         * effects of fits on [target] (those not by its auxiliary fit).
         */
        fun addHostileEffect(target: Fit, source: Fit, slotIndex: Int): RemoteEffect =
            addFitEffect(target.hostileEffectList, source, target, slotIndex)

        fun removeHostileEffect(target: Fit, hostileEffect: RemoteEffect) {
            target.hostileEffectList.value -= hostileEffect
            changed(target)
        }

        /**
         * Adds the effects of [source] as the friendly effect at [slotIndex] among the friendly
         * effects of fits on [target] (those not by its auxiliary fit).
         */
        fun addFriendlyEffect(target: Fit, source: Fit, slotIndex: Int): RemoteEffect =
            addFitEffect(target.friendlyEffectList, source, target, slotIndex)

        fun removeFriendlyEffect(target: Fit, friendlyEffect: RemoteEffect) {
            target.friendlyEffectList.value -= friendlyEffect
            changed(target)
        }

        /**
         * Puts the effect of [source] on [target] at [slotIndex] among the effects of fits in
         * [effects]; the effect of the auxiliary fit goes after them.
         */
        private fun addFitEffect(effects: ValueProperty<List<RemoteEffect>>, source: Fit, target: Fit, slotIndex: Int): RemoteEffect =
            RemoteEffect(source, target, isByAuxiliaryFit = false).also { effect ->
                val (byAuxiliaryFit, byFits) = effects.value.partition { it.isByAuxiliaryFit }
                // Example: for fits A and B followed by the auxiliary effect, inserting C at
                // slotIndex 1 gives A, C, B and then the auxiliary effect, which stays last.
                effects.value = byFits.toMutableList().apply { add(slotIndex, effect) } + byAuxiliaryFit
                changed(target)
            }

        /**
         * Adds [moduleType] as a module effect on this fit, in the first free slot of its rack in
         * the auxiliary fit. Returns null when the module cannot act on another ship or the rack
         * is full.
         */
        fun Fit.addModuleEffect(moduleType: ModuleType): Module? {
            // Only types that can act on another ship become effects; any other type gives null.
            if (!moduleType.isProjected) return null
            val auxiliaryFit = auxiliaryFitOf(this)
            // The first free slot of that rack in the auxiliary fit, or -1 when every slot is
            // taken.
            val slotIndex = auxiliaryFit.modules.allSlotFlows(moduleType.slotType).indexOfFirst { it.value == null }
            if (slotIndex < 0) return null
            // Goes through fitModule, so the module starts active when it can and the auxiliary
            // fit is marked changed.
            return fitModule(auxiliaryFit, moduleType, slotIndex)
        }

        /**
         * Adds a group of [size] drones of [droneType] as the drone effect at [slotIndex] on [fit].
         */
        fun addDroneEffect(fit: Fit, droneType: DroneType, size: Int, slotIndex: Int): DroneGroup =
            addDroneGroup(auxiliaryFitOf(fit), droneType, size, slotIndex)

        /**
         * Adds a group of [size] drones of [droneType] as the last drone effect on this fit.
         */
        fun Fit.addDroneEffect(droneType: DroneType, size: Int): DroneGroup =
            addDroneEffect(this, droneType, size, auxiliaryFit.value?.drones?.fitted?.size ?: 0)

        fun removeDroneEffect(fit: Fit, droneGroup: DroneGroup) {
            // removeDroneGroup marks the auxiliary fit that holds the group; the target fit is
            // marked as well, because its values depend on that group.
            removeDroneGroup(droneGroup)
            changed(fit)
        }

        /**
         * The auxiliary fit of [fit], created on first use. Its effect on [fit] is both hostile
         * and friendly, as its modules and drones can be either.
         */
        private fun auxiliaryFitOf(fit: Fit): Fit = fit.auxiliaryFit.value ?: newFit(auxiliaryShipType).also {
            // newFit has already added the auxiliary fit to the engine and marked it changed; it
            // is linked here so that later calls find it instead of creating another.
            fit.auxiliaryFitValue.value = it
            // One effect object goes into both lists. addFitEffect keeps such auxiliary effects
            // after the effects of other fits.
            val effect = RemoteEffect(it, fit, isByAuxiliaryFit = true)
            fit.hostileEffectList.value += effect
            fit.friendlyEffectList.value += effect
            changed(fit)
        }
    }
}
