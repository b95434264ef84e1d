/*
 * Rebuilds saved fits in the fitting engine and keeps a file-backed collection of them in step
 * with edits. Loading has two phases: loadSelfEffects builds a fit from its own contents, then
 * loadEffectsFromDependencyFits adds the command, hostile and friendly effects of other fits,
 * which must already exist in the engine. FitRepository pairs each stored fit with its engine fit
 * through a handle, and a map from engine fit to handle turns engine edits back into stored
 * records. Every public change takes one mutex, and file writes run on the IO dispatcher.
 */
package ixlavik.storage

import eve.data.Attribute
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.Mutaplasmid
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.utils.ValueByEnum

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit.StoredBooster
import ixlavik.storage.StoredFit.StoredCargoItem
import ixlavik.storage.StoredFit.StoredDroneGroup
import ixlavik.storage.StoredFit.StoredImplant
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.storage.StoredFit.StoredMutation
import ixlavik.storage.StoredFit.StoredSubsystem
import ixlavik.storage.StoredFit.StoredTacticalMode
import ixlavik.utils.StoredCollection

/**
 * Builds the fit in one fittingEngine.modify block, in a fixed order: ship, then tactical mode and
 * subsystems, then the four racks, drones, cargo, implants, boosters, and finally module and drone
 * effects. Any unknown type id throws CorruptStoredFit from inside the block.
 */
internal suspend fun StoredFit.loadSelfEffects(fittingEngine: FittingEngine): Fit {
    val eveData = fittingEngine.eveData
    return fittingEngine.modify {
        val shipType = eveData.shipTypeOrNull(shipTypeId)
                ?: throw CorruptStoredFit("Unknown ship type id: $shipTypeId")
        val fit = newFit(shipType)

        // When the ship tracks a pilot security status, it is set to 5.0; the stored fit holds no
        // such value, so every loaded fit starts from 5.0.
        if (fit.ship.pilotSecurityStatus != null) {
            fit.ship.setPilotSecurityStatus(this, 5.0)
        }

        // Inside modify, `this` is the ModificationScope, so the label is needed to reach the
        // stored fit.
        val stored: StoredFit = this@loadSelfEffects

        // A stored tactical mode or subsystem set is applied only if the ship type supports it;
        // otherwise it is dropped without error.
        if (shipType.hasTacticalModes && stored.tacticalMode != null) setTacticalMode(fit, eveData, stored.tacticalMode)
        if (shipType.usesSubsystems && stored.subsystems != null) setSubsystems(fit, eveData, stored.subsystems)
        // Racks are lists with nulls for empty slots, so list positions map straight to slot
        // indices.
        addRack(fit, eveData, stored.highSlotRack)
        addRack(fit, eveData, stored.medSlotRack)
        addRack(fit, eveData, stored.lowSlotRack)
        addRack(fit, eveData, stored.rigs)
        stored.droneGroups.forEach { addDroneGroup(fit, eveData, it) }
        stored.cargoItems.forEach { addCargoItem(fit, eveData, it) }
        stored.implants.forEach { addImplant(fit, eveData, it) }
        stored.boosters.forEach { addBooster(fit, eveData, it) }
        stored.moduleEffects.forEach { addModuleEffect(fit, eveData, it) }
        stored.droneEffects.forEach { addDroneEffect(fit, eveData, it) }
        return@modify fit
    }
}

private fun ModificationScope.setTacticalMode(
    fit: Fit,
    eveData: EveData,
    storedTacticalMode: StoredTacticalMode
) {
    val tacticalMode = eveData.tacticalModeTypeOrNull(storedTacticalMode.itemId)
            ?: throw CorruptStoredFit("Unknown tactical mode type id: ${storedTacticalMode.itemId}")
    setTacticalMode(fit, tacticalMode)
}

private fun ModificationScope.setSubsystems(
    fit: Fit,
    eveData: EveData,
    subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>
) {
    // Reads an entry for every subsystem kind and resolves each one, so one unknown id aborts the
    // whole load.
    for (subsystemKind in SubsystemType.Kind.values()) {
        val storedSubsystem = subsystems[subsystemKind]
        val subsystem = eveData.subsystemTypeOrNull(storedSubsystem.itemId)
                ?: throw CorruptStoredFit("Unknown subsystem type id: ${storedSubsystem.itemId}")
        setSubsystem(fit, subsystem)
    }
}

/**
 * Returns the receiver unchanged when there is no mutation. Otherwise it resolves the mutaplasmid
 * and turns the stored attribute ids into Attribute keys; if an id repeats, toMap keeps the last
 * value. It then hands everything to the given type-specific mutated function.
 */
private fun <T : EveItemType> T.mutatedWith(
    eveData: EveData,
    mutation: StoredMutation?,
    mutated: T.(EveData, Mutaplasmid, String, Map<Attribute<*>, Double>) -> T
): T {
    if (mutation == null) return this
    val base = this
    val mutaplasmid = eveData.mutaplasmid(mutation.mutaplasmidId)
    return with(mutation) {
        base.mutated(
            eveData,
            mutaplasmid,
            name,
            attributeIdsAndValues.map { (id, value) -> eveData.attributes[id] to value }.toMap()
        )
    }
}

/**
 * The elvis covers the whole chain, but mutatedWith never returns null, so it throws only when the
 * module type id itself is unknown.
 */
private fun moduleType(
    module: StoredModule,
    eveData: EveData
) = eveData.moduleTypeOrNull(module.itemId)?.mutatedWith(eveData, module.mutation, ModuleType::mutated)
        ?: throw CorruptStoredFit("Unknown module type id: ${module.itemId}")

/**
 * Resolves the charge before touching the module, so an unknown charge id throws before any state
 * is changed. It then applies the enabled flag, the state, the charge and the extra attributes, in
 * that order.
 */
private fun ModificationScope.configureFrom(moduleItem: Module, eveData: EveData, module: StoredModule) {

    val charge = module.chargeId?.let { chargeId ->
        eveData.chargeTypeOrNull(chargeId)
                ?: throw CorruptStoredFit("Unknown charge type id: $chargeId")
    }

    setEnabled(moduleItem, module.isEnabled)
    setState(moduleItem, module.state)
    charge?.let { setCharge(moduleItem, it) }

    module.extraAttributes.forEach { it.applyTo(this, moduleItem) }
}

/**
 * Each non-null entry is fitted at its own index; for example, [A, null, B] fills slots 0 and 2
 * and leaves slot 1 empty.
 */
private fun ModificationScope.addRack(fit: Fit, eveData: EveData, modules: List<StoredModule?>) {
    modules.forEachIndexed { index, module ->
        if (module != null) {

            configureFrom(fitModule(fit, moduleType(module, eveData), index), eveData, module)
        }
    }
}

private fun droneType(
    droneGroup: StoredDroneGroup,
    eveData: EveData
) = eveData.droneTypeOrNull(droneGroup.itemId)?.mutatedWith(eveData, droneGroup.mutation, DroneType::mutated)
        ?: throw CorruptStoredFit("Unknown drone type id: ${droneGroup.itemId}")

private fun ModificationScope.addDroneGroup(
    fit: Fit,
    eveData: EveData,
    droneGroup: StoredDroneGroup
) {
    // The drone type carries any stored mutation, and the group keeps its stored size and active
    // flag.
    val group = fit.addDroneGroup(droneType(droneGroup, eveData), droneGroup.size)
    setActive(group, droneGroup.isActive)
}

private fun ModificationScope.addCargoItem(
    fit: Fit,
    eveData: EveData,
    cargoItem: StoredCargoItem
) {
    val item = eveData.cargoItemTypeOrNull(cargoItem.itemId)
            ?: throw CorruptStoredFit("Unknown cargo item type id: ${cargoItem.itemId}")
    fit.addCargoItem(item, cargoItem.amount)
}

private fun ModificationScope.addImplant(
    fit: Fit,
    eveData: EveData,
    implant: StoredImplant
) {
    val implantType = eveData.implantTypeOrNull(implant.itemId)
            ?: throw CorruptStoredFit("Unknown implant type id: ${implant.itemId}")
    fitImplant(fit, implantType).also {
        setEnabled(it, implant.isEnabled)
    }
}

private fun ModificationScope.addBooster(
    fit: Fit,
    eveData: EveData,
    booster: StoredBooster
) {
    val boosterType = eveData.boosterTypeOrNull(booster.itemId)
            ?: throw CorruptStoredFit("Unknown booster type id: ${booster.itemId}")
    fitBooster(fit, boosterType).also {
        setEnabled(it, booster.isEnabled)
    }
}

private fun ModificationScope.addModuleEffect(
    fit: Fit,
    eveData: EveData,
    module: StoredModule
) {
    // The engine may decline a module effect and return null; in that case the stored settings are
    // skipped instead of failing.
    val moduleEffect = fit.addModuleEffect(moduleType(module, eveData))
    if (moduleEffect != null) configureFrom(moduleEffect, eveData, module)
}

private fun ModificationScope.addDroneEffect(
    fit: Fit,
    eveData: EveData,
    droneGroup: StoredDroneGroup
) {
    // The index is the number of drones fitted on the auxiliary fit, or 0 when there is none.
    val group = addDroneEffect(fit, droneType(droneGroup, eveData), droneGroup.size, fit.auxiliaryFit.value?.drones?.fitted?.size ?: 0)
    setActive(group, droneGroup.isActive)
}

/**
 * Adds the effects this fit receives from other fits, looked up by stored fit id in fitById. Ids
 * missing from the map are skipped silently, so a dangling reference drops that one effect.
 */
internal suspend fun StoredFit.loadEffectsFromDependencyFits(
    fit: Fit,
    fittingEngine: FittingEngine,
    fitById: Map<Int, Fit>
) {
    // With no remote effects, this returns without opening a modify block at all.
    if (commandEffects.isEmpty() && hostileEffects.isEmpty() && friendlyEffects.isEmpty()) return
    fittingEngine.modify {
        commandEffects.forEach { storedEffect ->
            val commandingFit = fitById[storedEffect.fitId] ?: return@forEach
            // Passing the current number of command effects as the index appends each one after
            // those already added.
            addCommandEffect(fit, commandingFit, fit.commandEffects.value.size).also {
                setEnabled(it, storedEffect.isEnabled)
            }
        }
        hostileEffects.forEach { storedEffect ->
            val hostileFit = fitById[storedEffect.fitId] ?: return@forEach
            fit.addHostileEffect(hostileFit).also {
                setEnabled(it, storedEffect.isEnabled)
            }
        }
        friendlyEffects.forEach { storedEffect ->
            val friendlyFit = fitById[storedEffect.fitId] ?: return@forEach
            fit.addFriendlyEffect(friendlyFit).also {
                setEnabled(it, storedEffect.isEnabled)
            }
        }
    }
}

// Accessors for FitHandleImpl internals

internal var FitHandle.storedFit: StoredFit?
    get() = (this as FitHandleImpl).storedFit
    set(value) {
        (this as FitHandleImpl).storedFit = value
    }

/**
 * These accessors cast to FitHandleImpl, so a FitHandle of any other class fails with
 * ClassCastException.
 */
internal fun FitHandle.requireStoredFit(): StoredFit = (this as FitHandleImpl).requireStoredFit()

internal var FitHandle.engineFit: Fit
    get() = (this as FitHandleImpl).engineFit
    set(value) {
        (this as FitHandleImpl).engineFit = value
    }

/**
 * The user's fits. They are kept in a [StoredCollection] file, which [load] reads, building each
 * fit in the fitting engine; every change made through the repository is written to the file at
 * once, and edits made to a fit in the engine are written by [saveFit].
 */
class FitRepository private constructor(
    private val fittingEngine: FittingEngine,
    private val storedFits: StoredCollection<StoredFit>,
    fitHandles: List<FitHandleImpl>,
) {

    /**
     * Serialises add, rename, delete and saveFit. The kotlinx Mutex is not reentrant, so code that
     * already holds it calls saveFitLocked rather than saveFit.
     */
    private val mutex = Mutex()

    /**
     * Keyed by engine fit. saveFit uses it to ignore fits the repository does not own, and
     * serialisation uses it to turn dependency fits back into stored ids.
     */
    private val handleByFit: MutableMap<Fit, FitHandleImpl> = fitHandles.associateByTo(mutableMapOf()) { it.engineFit }

    /**
     * A Compose snapshot list, so UI reading fitHandles recomposes when fits are added or removed.
     */
    private val _fitHandles: SnapshotStateList<FitHandle> = fitHandles.toMutableStateList()

    /**
     * The fits, in the order they were added.
     */
    val fitHandles: List<FitHandle>
        get() = _fitHandles

    /**
     * The fit of [fitHandle] in the fitting engine.
     */
    fun engineFitOf(fitHandle: FitHandle): Fit = fitHandle.engineFit

    /**
     * Adds a fit of [shipType] with nothing fitted.
     */
    suspend fun newFit(
        shipType: ShipType,
        tacticalMode: TacticalModeType?,
        subsystems: ValueByEnum<SubsystemType.Kind, SubsystemType>?,
    ): FitHandle = add(StoredFit.newEmpty("New ${shipType.name}", shipType, tacticalMode, subsystems))

    /**
     * Adds a fit with the contents of [fitHandle]'s fit, named after it with " copy" appended.
     */
    suspend fun copy(fitHandle: FitHandle): FitHandle {
        // The copy gets a null id, which add replaces, and it refers to the same dependency fit
        // ids as the original, so it receives the same effects.
        val original = fitHandle.requireStoredFit()
        return add(
            StoredFit(
                id = null,
                name = "${original.name} copy",
                shipTypeId = original.shipTypeId,
                tacticalMode = original.tacticalMode,
                subsystems = original.subsystems,
                highSlotRack = original.highSlotRack,
                medSlotRack = original.medSlotRack,
                lowSlotRack = original.lowSlotRack,
                rigs = original.rigs,
                droneGroups = original.droneGroups,
                cargoItems = original.cargoItems,
                implants = original.implants,
                boosters = original.boosters,
                commandEffects = original.commandEffects,
                hostileEffects = original.hostileEffects,
                friendlyEffects = original.friendlyEffects,
                moduleEffects = original.moduleEffects,
                droneEffects = original.droneEffects,
            )
        )
    }

    /**
     * Gives [storedFit] the next free fit id, builds it in the fitting engine and adds it.
     */
    private suspend fun add(storedFit: StoredFit): FitHandle = mutex.withLock {
        // The next id is one above the largest existing id: ids 1, 4, 7 give 8, and an empty file
        // gives 1. Every stored fit must already have an id, or the `!!` throws.
        storedFit.id = (storedFits.items.maxOfOrNull { it.id!! } ?: 0) + 1
        val fit = storedFit.loadSelfEffects(fittingEngine)
        // fitById is taken before the new fit is registered, so only effects from fits already in
        // the repository are added.
        storedFit.loadEffectsFromDependencyFits(fit, fittingEngine, fitById())
        write { storedFits.add(storedFit) }
        // The handle is registered only after the stored fit has been written.
        val fitHandle = FitHandleImpl(storedFit).also { it.engineFit = fit }
        handleByFit[fit] = fitHandle
        _fitHandles.add(fitHandle)
        return fitHandle
    }

    /**
     * Writes the renamed record to the file and points the handle at it; the engine fit is left as
     * it is.
     */
    suspend fun rename(fitHandle: FitHandle, name: String) = mutex.withLock {
        val storedFit = fitHandle.requireStoredFit()
        replace(fitHandle, storedFit, storedFit.renamedTo(name))
    }

    /**
     * Deletes the fits, together with the effects they have on other fits, which are saved anew.
     */
    suspend fun delete(fitHandles: Collection<FitHandle>) = mutex.withLock {
        // The deleted ids and the surviving fits that depend on them are worked out before
        // anything is removed, because removal changes both lists.
        val deletedIds = fitHandles.map { it.requireStoredFit().id!! }.toSet()
        val dependentFitHandles = _fitHandles.filter { fitHandle ->
            (fitHandle !in fitHandles) && fitHandle.requireStoredFit().dependencyFitIds.any { it in deletedIds }
        }
        fittingEngine.modify {
            for (fitHandle in fitHandles) removeFit(fitHandle.engineFit)
        }
        write { storedFits.remove(fitHandles.map { it.requireStoredFit() }) }
        for (fitHandle in fitHandles) {
            _fitHandles.remove(fitHandle)
            handleByFit.remove(fitHandle.engineFit)
            (fitHandle as FitHandleImpl).isDeleted = true
        }
        // Each surviving dependent is re-serialised from its engine fit so its stored dependency
        // ids match the engine after the removal.
        for (fitHandle in dependentFitHandles) saveFitLocked(fitHandle.engineFit)
    }

    /**
     * Writes the current contents of [fit] to the file. Fits that are not in the repository, such
     * as the fits of a temporary fitting scope, are ignored.
     */
    suspend fun saveFit(fit: Fit) = mutex.withLock {
        saveFitLocked(fit)
    }

    private suspend fun saveFitLocked(fit: Fit) {
        // Returns silently for fits without a handle, such as fits from a temporary fitting scope.
        val fitHandle = handleByFit[fit] ?: return
        val storedFit = fitHandle.requireStoredFit()
        val updatedFit = with(StoredFit.Serializer) {
            // Dependency fits are mapped to stored ids through handleByFit; getValue throws if a
            // dependency fit has no handle.
            storedFit.withUpdatesFrom(fit) { handleByFit.getValue(it).requireStoredFit().id!! }
        }
        replace(fitHandle, storedFit, updatedFit)
    }

    /**
     * The file is written first and the handle is pointed at the replacement afterwards, so the
     * handle does not change if the write throws.
     */
    private suspend fun replace(fitHandle: FitHandle, storedFit: StoredFit, replacement: StoredFit) {
        write { storedFits.replace(storedFit, replacement) }
        fitHandle.storedFit = replacement
    }

    /**
     * Rebuilt on each call from the current handles, so it reflects adds and deletes made so far.
     */
    private fun fitById(): Map<Int, Fit> = handleByFit.values.associate { it.requireStoredFit().id!! to it.engineFit }

    /**
     * Runs the blocking collection update on the IO dispatcher; callers hold the mutex across it.
     */
    private suspend fun write(block: () -> Unit) = withContext(Dispatchers.IO) { block() }

    companion object {

        /**
         * Reads the fits kept in [file] (none if there is no such file yet) and builds them in
         * [fittingEngine]: first each fit with what it holds itself, and then the effects other
         * fits have on it. Throws [CorruptStoredFit] when a fit names an unknown item type.
         */
        suspend fun load(file: File, fittingEngine: FittingEngine): FitRepository {
            // Opening the collection reads the file, so it runs on the IO dispatcher.
            val storedFits = withContext(Dispatchers.IO) { StoredCollection(file, StoredFit.Serializer) }
            // First pass: every fit is built from its own contents, so every possible dependency
            // exists before the second pass adds the effects between fits.
            val fitHandles = storedFits.items.map { storedFit ->
                FitHandleImpl(storedFit).also { it.engineFit = storedFit.loadSelfEffects(fittingEngine) }
            }
            val fitById = fitHandles.associate { it.requireStoredFit().id!! to it.engineFit }
            for (fitHandle in fitHandles) {
                fitHandle.requireStoredFit().loadEffectsFromDependencyFits(fitHandle.engineFit, fittingEngine, fitById)
            }
            return FitRepository(fittingEngine, storedFits, fitHandles)
        }

        /**
         * The file the fits are kept in: the system property [FitsFileProperty], else the
         * environment variable [FitsFileEnvironmentVariable], else "fits.dat" in the ".ixlavik"
         * folder of the user's home folder.
         */
        fun fitsFile(): File {
            // The system property wins over the environment variable; the home-folder default
            // applies only when both are unset.
            val path = System.getProperty(FitsFileProperty) ?: System.getenv(FitsFileEnvironmentVariable)
            return if (path != null) File(path) else File(System.getProperty("user.home"), ".ixlavik/fits.dat")
        }

        const val FitsFileProperty = "ixlavik.fitsFile"

        const val FitsFileEnvironmentVariable = "IXLAVIK_FITS_FILE"
    }
}
