/*
 * Defines the saved form of a ship fit and the binary codec that reads and writes it through
 * DataInput and DataOutput. A StoredFit is built from a live Fit by withUpdatesFrom, or blank by
 * newEmpty and new, and its nested Stored* classes keep only item ids, flags and counts. The
 * Serializer companion writes each field in one fixed order, and readItem reads them back in that
 * same order, skipping sections that older format versions lack. A fit needs its id assigned once
 * before writeItem accepts it, and remote effects refer to other fits only by those ids.
 */
package ixlavik.storage

import eve.data.ModuleSlotType
import eve.data.Mutation
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.utils.ValueByEnum

import java.io.DataInput
import java.io.DataOutput

import ixlavik.fitting.Booster
import ixlavik.fitting.CargoItem
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Implant
import ixlavik.fitting.Module
import ixlavik.fitting.RemoteEffect
import ixlavik.ui.fiteditor.requiredSubsystemByKind
import ixlavik.utils.AppBugException
import ixlavik.utils.nulls
import ixlavik.utils.StoredCollection

/**
 * Immutable apart from id; every list is held as given, so the copies made by renamedTo and
 * withUpdatesFrom share unchanged lists with the original.
 */
class StoredFit(
    id: Int? = null,
    val name: String,
    val shipTypeId: Int,
    val tacticalMode: StoredTacticalMode?,
    val subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>?,
    val highSlotRack: List<StoredModule?>,
    val medSlotRack: List<StoredModule?>,
    val lowSlotRack: List<StoredModule?>,
    val rigs: List<StoredModule?>,
    val droneGroups: List<StoredDroneGroup>,
    val cargoItems: List<StoredCargoItem>,
    val implants: List<StoredImplant>,
    val boosters: List<StoredBooster>,
    val commandEffects: List<StoredRemoteEffect>,
    val hostileEffects: List<StoredRemoteEffect>,
    val friendlyEffects: List<StoredRemoteEffect>,
    val moduleEffects: List<StoredModule>,
    val droneEffects: List<StoredDroneGroup>,
){

    // The id can only be assigned once
    var id: Int? = id
        set(value) {
            // Assignment is allowed only while the id is still null, so a saved fit can never be
            // re-keyed; the constructor parameter initializes the backing field directly and is
            // not checked by this setter.
            require(field == null) { "Fit $this already has an id" }
            field = value
        }

    /**
     * Collects the fit ids referenced by command, hostile and friendly effects, in that order and
     * keeping duplicates; moduleEffects and droneEffects hold modules and drones rather than fit
     * ids, so they add nothing here.
     */
    val dependencyFitIds: Iterable<Int>
        get() = buildList(commandEffects.size + hostileEffects.size + friendlyEffects.size) {
            commandEffects.forEach { add(it.fitId) }
            hostileEffects.forEach { add(it.fitId) }
            friendlyEffects.forEach { add(it.fitId) }
        }

    override fun toString(): String = "StoredFit($name id=$id)"

    /**
     * Copies every field except the name, keeping the same id, so the result replaces the original
     * fit rather than being stored as a new one.
     */
    fun renamedTo(name: String) = StoredFit(
        id = id,
        name = name,
        shipTypeId = shipTypeId,
        tacticalMode = tacticalMode,
        subsystems = subsystems,
        highSlotRack = highSlotRack,
        medSlotRack = medSlotRack,
        lowSlotRack = lowSlotRack,
        rigs = rigs,
        droneGroups = droneGroups,
        cargoItems = cargoItems,
        implants = implants,
        boosters = boosters,
        commandEffects = commandEffects,
        hostileEffects = hostileEffects,
        friendlyEffects = friendlyEffects,
        moduleEffects = moduleEffects,
        droneEffects = droneEffects,
    )

    class StoredTacticalMode(val itemId: Int){
        constructor(tacticalModeType: TacticalModeType) : this(tacticalModeType.itemId)
    }

    class StoredSubsystem(val itemId: Int)  {
        constructor(subsystemType: SubsystemType) : this(subsystemType.itemId)
    }

    /**
     * Stores a mutaplasmid id, a name and the mutated attribute values keyed by attribute id, so
     * the mutated item can be described without holding live attribute objects.
     */
    class StoredMutation(val mutaplasmidId: Int, val name: String, val attributeIdsAndValues: List<Pair<Int, Double>>){
        constructor(mutation: Mutation) : this(
            mutation.mutaplasmid.id,
            mutation.name,
            mutation.mutatedAttributesAndValues().map { (attribute, value) -> attribute.id to value }
        )
    }

    /**
     * Represents one fitted module; a null entry in a rack list stands for an empty slot, which is
     * why the racks hold StoredModule?.
     */
    class StoredModule(
        val itemId: Int,
        val isEnabled: Boolean = true,
        val state: Module.State,
        val chargeId: Int?,
        val mutation: StoredMutation?, // Added in format version 4
        val extraAttributes: List<ExtraAttribute<Module>> = emptyList(),
    ){
        /**
         * Captures the module's type, enabled flag, state, charge type id, any mutation, and the
         * extra attributes that ExtraAttributes chooses to persist.
         */
        constructor(module: Module) : this(
            module.type.itemId,
            module.enabled.value,
            module.state,
            module.loadedCharge?.type?.itemId,
            module.type.mutation?.let(::StoredMutation),
            ExtraAttributes.forModule(module),
        )
    }

    /**
     * Size and active flag share one byte when written, so size must fit in 0..127 or
     * writeDroneGroups fails its check.
     */
    class StoredDroneGroup(
        val itemId: Int,
        val size: Int, // Encoded as 7 bits
        val isActive: Boolean, // Encoded as 1 bit
        val mutation: StoredMutation?, // Added in format version 4
    ){
        constructor(droneGroup: DroneGroup) : this(
            droneGroup.type.itemId,
            droneGroup.size,
            droneGroup.isActive,
            droneGroup.type.mutation?.let(::StoredMutation),
        )
    }

    class StoredCargoItem(
        val itemId: Int,
        val amount: Int,
    ){
        constructor(cargoItem: CargoItem) : this(cargoItem.type.itemId, cargoItem.amount)
    }

    class StoredImplant(
        val itemId: Int,
        val isEnabled: Boolean = true,
    ){
        constructor(implant: Implant) : this(implant.type.itemId, implant.enabled.value)
    }

    class StoredBooster(
        val itemId: Int,
        val isEnabled: Boolean = true,
    ){
        constructor(booster: Booster) : this(booster.type.itemId, booster.enabled.value)
    }

    /**
     * Refers to the source fit only by its stored id, so that fit must already have an id when
     * this effect is created.
     */
    class StoredRemoteEffect(
        val fitId: Int,
        val isEnabled: Boolean = true,
    )

    /**
     * Every readX here must consume exactly the bytes its writeX produced, in the same order; any
     * change to a writer needs a matching reader and usually a new itemFormatVersion branch.
     */
    companion object Serializer : StoredCollection.Serializer<StoredFit> {

        // Bit 0: enabled; bits 1-2: module state; bit 3: has a loaded charge
        @JvmInline
        private value class ModuleFlags(val value: Byte) {
            companion object {
                fun ofModule(module: StoredModule): ModuleFlags {
                    val isEnabledFlag = if (module.isEnabled) 1 else 0
                    val stateFlags = when (module.state) {
                        Module.State.OFFLINE -> 0
                        Module.State.ONLINE -> 1
                        Module.State.ACTIVE -> 2
                        Module.State.OVERLOADED -> 3
                    }.shl(1)
                    val hasLoadedChargeFlag = (if (module.chargeId != null) 1 else 0).shl(3)
                    // All bits above bit 3 stay zero, so the value always fits in a positive byte.
                    return ModuleFlags((isEnabledFlag or stateFlags or hasLoadedChargeFlag).toByte())
                }
            }

            val isEnabled: Boolean
                get() = value.toInt().shr(0).and(1) != 0
            val moduleState: Module.State
                get() = when (value.toInt().shr(1).and(3)) {
                    0 -> Module.State.OFFLINE
                    1 -> Module.State.ONLINE
                    2 -> Module.State.ACTIVE
                    3 -> Module.State.OVERLOADED
                    else -> throw AppBugException("Module state value not in range")
                }
            val hasLoadedCharge: Boolean
                get() = value.toInt().shr(3) != 0
        }

        private fun DataInput.readModuleFlags() = ModuleFlags(readByte())

        private fun DataOutput.writeModuleFlags(moduleFlags: ModuleFlags) {
            writeByte(moduleFlags.value.toInt())
        }

        private fun DataInput.readItemId() = readInt()

        /**
         * A presence boolean precedes the id, so an absent id costs one byte and a present one
         * costs five.
         */
        private fun DataInput.readOptionalItemId(): Int? {
            val isPresent = readBoolean()
            return if (isPresent) readItemId() else null
        }

        private fun DataOutput.writeItemId(itemId: Int) {
            writeInt(itemId)
        }

        private fun DataOutput.writeOptionalItemId(itemId: Int?) {
            writeBoolean(itemId != null)
            if (itemId != null) writeItemId(itemId)
        }

        private fun DataInput.readTacticalMode() = readOptionalItemId()?.let(::StoredTacticalMode)

        private fun DataOutput.writeTacticalMode(tacticalMode: StoredTacticalMode?) {
            writeOptionalItemId(tacticalMode?.itemId)
        }

        /**
         * The Kind values are read in declaration order, one id each, matching writeSubsystems;
         * reordering or adding a Kind changes how older data is read.
         */
        private fun DataInput.readSubsystems(): ValueByEnum<SubsystemType.Kind, StoredSubsystem>? {
            val hasSubsystems = readBoolean()
            if (!hasSubsystems) return null
            val kinds = SubsystemType.Kind.values()
            return ValueByEnum(Array(kinds.size) { StoredSubsystem(readItemId()) })
        }

        /**
         * Writes exactly one id per Kind with no count, so the reader relies on the enum size
         * being unchanged.
         */
        private fun DataOutput.writeSubsystems(subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>?) {
            writeBoolean(subsystems != null)
            if (subsystems != null) {
                for (kind in SubsystemType.Kind.values()) {
                    writeItemId(subsystems[kind].itemId)
                }
            }
        }

        /**
         * The rack length comes from one unsigned byte (0..255) and each slot may decode to null
         * for an empty slot.
         */
        private fun DataInput.readModuleRack(formatVersion: Int): List<StoredModule?> =
            List(readUnsignedByte()) { readModule(formatVersion) }

        private fun DataOutput.writeModuleRack(modules: List<StoredModule?>) {
            // writeByte keeps only the low 8 bits of the size, which the reader treats as
            // unsigned.
            writeByte(modules.size)
            for (module in modules) writeModule(module)
        }

        /**
         * An absent item id means an empty slot and nothing else follows for it; otherwise flags,
         * an optional charge id, a mutation (from version 4 onward) and extra attributes follow in
         * that order.
         */
        private fun DataInput.readModule(formatVersion: Int): StoredModule? {
            val itemId = readOptionalItemId() ?: return null
            val flags = readModuleFlags()
            val chargeId = if (flags.hasLoadedCharge) readItemId() else null
            // Data written before version 4 has no mutation marker at all, so reading one there
            // would shift every later field.
            val mutation = if (formatVersion >= 4) readMutation() else null
            val extraAttributes = readExtraModuleAttributes()
            return StoredModule(itemId, flags.isEnabled, flags.moduleState, chargeId, mutation, extraAttributes)
        }

        private fun DataOutput.writeModule(module: StoredModule?) {
            writeOptionalItemId(module?.itemId)
            // Nothing after the presence marker is written for an empty slot, matching the early
            // return in readModule.
            module ?: return
            writeModuleFlags(ModuleFlags.ofModule(module))
            // The charge id is written without its own presence marker because bit 3 of the flags
            // already records whether it is there.
            if (module.chargeId != null) writeItemId(module.chargeId)
            writeMutation(module.mutation)
            writeExtraModuleAttributes(module.extraAttributes)
        }

        /**
         * Layout is a presence boolean, the mutaplasmid id, the name as modified UTF-8, an
         * unsigned short count, then count pairs of attribute id and double value.
         */
        private fun DataInput.readMutation(): StoredMutation? {
            if (!readBoolean()) return null
            val mutaplasmidId = readInt()
            val name = readUTF()
            val count = readUnsignedShort()
            val list = List(count) {
                val attrId = readInt()
                val value = readDouble()
                attrId to value
            }
            return StoredMutation(mutaplasmidId, name, list)
        }

        private fun DataOutput.writeMutation(mutation: StoredMutation?){
            writeBoolean(mutation != null)
            if (mutation == null){
                return
            }
            writeInt(mutation.mutaplasmidId)
            writeUTF(mutation.name)
            // writeShort keeps the low 16 bits, which readMutation reads back as an unsigned count
            // of 0..65535.
            writeShort(mutation.attributeIdsAndValues.size)
            for ((attrId, value) in mutation.attributeIdsAndValues) {
                writeInt(attrId)
                writeDouble(value)
            }
        }

        /**
         * Each attribute starts with its id, which selects the reader from ExtraAttributes; that
         * reader must consume exactly what the matching attribute's write produced.
         */
        private fun DataInput.readExtraModuleAttributes(): List<ExtraAttribute<Module>> {
            val count = readUnsignedShort()
            return List(count){
                val id = readInt()
                val reader = ExtraAttributes.readerForModuleById(id)
                reader(this)
            }
        }
        /**
         * Writes the count as a short, then each attribute's id before its own payload so readers
         * can be chosen by id on load.
         */
        private fun DataOutput.writeExtraModuleAttributes(attributes: List<ExtraAttribute<Module>>){
            writeShort(attributes.size)
            for (attribute in attributes){
                writeInt(attribute.id)
                attribute.write(this)
            }
        }

        private fun DataInput.readDroneGroups(formatVersion: Int): List<StoredDroneGroup> {
            // The number of drone groups is stored in one unsigned byte, so it ranges from 0 to 255.
            val count = readUnsignedByte()
            return List(count) {
                val itemId = readItemId()
                val sizeAndActive = readUnsignedByte()
                val mutation = if (formatVersion >= 4) readMutation() else null
                // Example: 133 = 0x80 or 5 decodes to size 133 and 0x7F = 5 and active because 133
                // and 0x80 is non-zero.
                StoredDroneGroup(itemId, sizeAndActive and 0x7F, sizeAndActive and 0x80 != 0, mutation)
            }
        }

        private fun DataOutput.writeDroneGroups(droneGroups: List<StoredDroneGroup>) {
            writeByte(droneGroups.size)
            for (droneGroup in droneGroups) {
                writeItemId(droneGroup.itemId)
                // Sizes above 127 would overlap the active bit, so the write fails here instead of
                // storing a wrong byte.
                check(droneGroup.size in 0..127) { "Drone group size (${droneGroup.size}) out of range" }
                // Example: an active group of 5 becomes (1 shl 7) or 5 = 133.
                writeByte(((if (droneGroup.isActive) 1 else 0).shl(7) or droneGroup.size))
                writeMutation(droneGroup.mutation)
            }
        }

        /**
         * Cargo uses an unsigned short count (0..65535) and a full int amount per item, unlike the
         * byte counts used for the other lists.
         */
        private fun DataInput.readCargoItems() : List<StoredCargoItem>{
            val count = readUnsignedShort()
            return List(count) {
                val itemId = readItemId()
                val amount = readInt()
                StoredCargoItem(itemId, amount)
            }
        }
        private fun DataOutput.writeCargoItems(cargoItems: List<StoredCargoItem>){
            writeShort(cargoItems.size)
            for (cargoItem in cargoItems){
                writeItemId(cargoItem.itemId)
                writeInt(cargoItem.amount)
            }
        }

        /**
         * Each implant is an item id followed by its enabled flag; the count is one unsigned byte.
         */
        private fun DataInput.readImplants() =
            List(readUnsignedByte()) { StoredImplant(readItemId(), readBoolean()) }

        private fun DataOutput.writeImplants(implants: List<StoredImplant>) {
            writeByte(implants.size)
            for (implant in implants) {
                writeItemId(implant.itemId)
                writeBoolean(implant.isEnabled)
            }
        }

        /**
         * Same layout as implants: an unsigned byte count, then an item id and an enabled flag per
         * booster.
         */
        private fun DataInput.readBoosters(): List<StoredBooster> =
            List(readUnsignedByte()) { StoredBooster(readItemId(), readBoolean()) }

        private fun DataOutput.writeBoosters(boosters: List<StoredBooster>) {
            writeByte(boosters.size)
            for (booster in boosters) {
                writeItemId(booster.itemId)
                writeBoolean(booster.isEnabled)
            }
        }

        /**
         * Each effect is the referenced fit's id followed by its enabled flag; the list is
         * presized to the count read from one unsigned byte.
         */
        private fun DataInput.readRemoteEffects(): List<StoredRemoteEffect> {
            val count = readUnsignedByte()
            return buildList(count) {
                repeat(count) { add(StoredRemoteEffect(readInt(), readBoolean())) }
            }
        }

        private fun DataOutput.writeRemoteEffects(remoteEffects: List<StoredRemoteEffect>) {
            writeByte(remoteEffects.size)
            for (remoteEffect in remoteEffects) {
                writeInt(remoteEffect.fitId)
                writeBoolean(remoteEffect.isEnabled)
            }
        }

        /**
         * Module effects are written through writeModule with non-null modules, so each entry has
         * an item id and the non-null assertion holds for data this codec wrote.
         */
        private fun DataInput.readModuleEffects(formatVersion: Int) =
            List(readUnsignedByte()) { readModule(formatVersion)!! }

        private fun DataOutput.writeModuleEffects(modules: List<StoredModule>) {
            writeByte(modules.size)
            for (module in modules) {
                writeModule(module)
            }
        }

        /**
         * Drone effects share the drone group layout, including the 7-bit size limit and the
         * version 4 mutation.
         */
        private fun DataInput.readDroneEffects(formatVersion: Int) = readDroneGroups(formatVersion)

        private fun DataOutput.writeDroneEffects(droneGroups: List<StoredDroneGroup>) =
            writeDroneGroups(droneGroups)

        /**
         * Writers always produce the version 4 layout; readItem accepts this and earlier versions
         * by skipping the sections they lack.
         */
        override val itemFormatVersion = 4

        /**
         * Arguments are evaluated in source order, which is what makes the field order here match
         * writeItem.
         */
        override fun readItem(input: DataInput, formatVersion: Int): StoredFit = with(input) {
            StoredFit(
                id = readInt(),
                name = readUTF(),
                shipTypeId = readItemId(),
                tacticalMode = readTacticalMode(),
                subsystems = readSubsystems(),
                highSlotRack = readModuleRack(formatVersion),
                medSlotRack = readModuleRack(formatVersion),
                lowSlotRack = readModuleRack(formatVersion),
                rigs = readModuleRack(formatVersion),
                droneGroups = readDroneGroups(formatVersion),
                cargoItems = readCargoItems(),
                implants = readImplants(),
                boosters = readBoosters(),
                commandEffects = if (formatVersion >= 2) readRemoteEffects() else emptyList(),
                hostileEffects = if (formatVersion >= 3) readRemoteEffects() else emptyList(),
                friendlyEffects = if (formatVersion >= 3) readRemoteEffects() else emptyList(),
                moduleEffects = if (formatVersion >= 3) readModuleEffects(formatVersion) else emptyList(),
                droneEffects = if (formatVersion >= 3) readDroneEffects(formatVersion) else emptyList(),
            )
        }

        override fun writeItem(output: DataOutput, item: StoredFit) {
            // A fit with no id cannot be written, because remote effects in other fits point at
            // fits by this id.
            requireNotNull(item.id) { "Can't write fit without an id" }
            with(output) {
                writeInt(item.id!!)
                writeUTF(item.name)
                writeItemId(item.shipTypeId)
                writeTacticalMode(item.tacticalMode)
                writeSubsystems(item.subsystems)
                writeModuleRack(item.highSlotRack)
                writeModuleRack(item.medSlotRack)
                writeModuleRack(item.lowSlotRack)
                writeModuleRack(item.rigs)
                writeDroneGroups(item.droneGroups)
                writeCargoItems(item.cargoItems)
                writeImplants(item.implants)
                writeBoosters(item.boosters)
                writeRemoteEffects(item.commandEffects)
                writeRemoteEffects(item.hostileEffects)
                writeRemoteEffects(item.friendlyEffects)
                writeModuleEffects(item.moduleEffects)
                writeDroneEffects(item.droneEffects)
            }
        }

        /**
         * Creates an unsaved fit (id null) whose racks hold the maximum slot count of each slot
         * type as empty slots, with every other list empty.
         */
        fun newEmpty(
            name: String,
            shipType: ShipType,
            tacticalMode: TacticalModeType?,
            subsystems: ValueByEnum<SubsystemType.Kind, SubsystemType>?,
        ): StoredFit = StoredFit(
            id = null,
            name = name,
            shipTypeId = shipType.itemId,
            tacticalMode = tacticalMode?.let(::StoredTacticalMode),
            subsystems = subsystems?.mapValues(::StoredSubsystem),
            highSlotRack = ModuleSlotType.HIGH.maxSlotCount.nulls(),
            medSlotRack = ModuleSlotType.MEDIUM.maxSlotCount.nulls(),
            lowSlotRack = ModuleSlotType.LOW.maxSlotCount.nulls(),
            rigs = ModuleSlotType.RIG.maxSlotCount.nulls(),
            droneGroups = emptyList(),
            cargoItems = emptyList(),
            implants = emptyList(),
            boosters = emptyList(),
            commandEffects = emptyList(),
            hostileEffects = emptyList(),
            friendlyEffects = emptyList(),
            moduleEffects = emptyList(),
            droneEffects = emptyList(),
        )

        /**
         * Creates an unsaved fit from already converted parts; remote, module and drone effects
         * always start empty here.
         */
        fun new(
            name: String,
            shipType: ShipType,
            tacticalMode: StoredTacticalMode?,
            subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>?,
            highSlotRack: List<StoredModule?>,
            medSlotRack: List<StoredModule?>,
            lowSlotRack: List<StoredModule?>,
            rigs: List<StoredModule?>,
            droneGroups: List<StoredDroneGroup>,
            cargoItems: List<StoredCargoItem>,
            implants: List<StoredImplant>,
            boosters: List<StoredBooster>,
        ): StoredFit = StoredFit(
            id = null,
            name = name,
            shipTypeId = shipType.itemId,
            tacticalMode = tacticalMode,
            subsystems = subsystems,
            highSlotRack = highSlotRack,
            medSlotRack = medSlotRack,
            lowSlotRack = lowSlotRack,
            rigs = rigs,
            droneGroups = droneGroups,
            cargoItems = cargoItems,
            implants = implants,
            boosters = boosters,
            commandEffects = emptyList(),
            hostileEffects = emptyList(),
            friendlyEffects = emptyList(),
            moduleEffects = emptyList(),
            droneEffects = emptyList(),
        )

        /**
         * Keeps this fit's id and name and rebuilds everything else from the live fit; fitIdByFit
         * turns each remote effect's source fit into the id stored with it.
         */
        fun StoredFit.withUpdatesFrom(fit: Fit, fitIdByFit: (Fit) -> Int): StoredFit {
            // Only the slots the ship actually has are stored
            fun Fit.Modules.storedModules(slotType: ModuleSlotType) =
                allSlotFlows(slotType)
                    .subList(0, relevantSlotCount(slotType).value)
                    .map { it.value?.let(::StoredModule) }

            fun List<RemoteEffect>.toStored(): List<StoredRemoteEffect> =
                map { StoredRemoteEffect(fitIdByFit(it.source), it.enabled.value) }

            return StoredFit(
                id = id,
                name = name,
                subsystems = fit.requiredSubsystemByKind?.mapValues { StoredSubsystem(it.type) },
                tacticalMode = fit.tacticalMode?.type?.let(::StoredTacticalMode),
                shipTypeId = fit.ship.type.itemId,
                highSlotRack = fit.modules.storedModules(ModuleSlotType.HIGH),
                medSlotRack = fit.modules.storedModules(ModuleSlotType.MEDIUM),
                lowSlotRack = fit.modules.storedModules(ModuleSlotType.LOW),
                rigs = fit.modules.storedModules(ModuleSlotType.RIG),
                droneGroups = fit.drones.fitted.map(::StoredDroneGroup),
                cargoItems = fit.cargohold.contents.map(::StoredCargoItem),
                implants = fit.implants.fitted.value.map(::StoredImplant),
                boosters = fit.boosters.fitted.value.map(::StoredBooster),
                commandEffects = fit.commandEffects.value.toStored(),
                hostileEffects = fit.hostileEffects.value
                    .filter { !it.isByAuxiliaryFit }
                    .toStored(),
                friendlyEffects = fit.friendlyEffects.value
                    .filter { !it.isByAuxiliaryFit }
                    .toStored(),
                moduleEffects = fit.auxiliaryFit.value?.modules?.all?.value?.map(::StoredModule).orEmpty(),
                droneEffects = fit.auxiliaryFit.value?.drones?.fitted?.map(::StoredDroneGroup).orEmpty(),
            )
        }

        /**
         * Same as renamedTo, available as an extension through the Serializer companion.
         */
        fun StoredFit.withName(name: String): StoredFit = renamedTo(name)
    }
}
