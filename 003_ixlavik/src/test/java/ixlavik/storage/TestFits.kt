/*
 * Builders for minimal StoredFit values, empty apart from a chosen low slot rack and hostile
 * effects, used to write test files directly; a null id gives the default name "Fit null".
 */
package ixlavik.storage

import ixlavik.fitting.Module
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.storage.StoredFit.StoredRemoteEffect

/**
 * A stored fit of [shipTypeId] holding only [lowSlotRack] and [hostileEffects].
 */
internal fun storedFit(
    id: Int?,
    shipTypeId: Int,
    name: String = "Fit $id",
    lowSlotRack: List<StoredModule?> = emptyList(),
    hostileEffects: List<StoredRemoteEffect> = emptyList(),
) = StoredFit(
    id = id, name = name, shipTypeId = shipTypeId, tacticalMode = null, subsystems = null,
    highSlotRack = emptyList(), medSlotRack = emptyList(), lowSlotRack = lowSlotRack, rigs = emptyList(),
    droneGroups = emptyList(), cargoItems = emptyList(), implants = emptyList(), boosters = emptyList(),
    commandEffects = emptyList(), hostileEffects = hostileEffects, friendlyEffects = emptyList(),
    moduleEffects = emptyList(), droneEffects = emptyList(),
)

/**
 * An enabled, active module with no charge or mutation; its id is not checked here, so the tests
 * can store unknown ids to test loading.
 */
internal fun activeModule(itemId: Int) =
    StoredModule(itemId, isEnabled = true, state = Module.State.ACTIVE, chargeId = null, mutation = null)
