/*
 * Tests StoredFit.Serializer. A fit that uses every list must round-trip byte for byte through a
 * StoredCollection file. A file written by hand in format version 1 must be read into the current
 * StoredFit fields, with defaults for what that version lacks. FitRepository.load must reject type
 * ids that EveData does not know by throwing CorruptStoredFit.
 */
package ixlavik.storage

import eve.data.EveData
import eve.data.SubsystemType
import eve.data.utils.valueByEnum
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit.StoredBooster
import ixlavik.storage.StoredFit.StoredCargoItem
import ixlavik.storage.StoredFit.StoredDroneGroup
import ixlavik.storage.StoredFit.StoredImplant
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.storage.StoredFit.StoredMutation
import ixlavik.storage.StoredFit.StoredRemoteEffect
import ixlavik.storage.StoredFit.StoredSubsystem
import ixlavik.storage.StoredFit.StoredTacticalMode
import ixlavik.utils.StoredCollection

class StoredFitTest {

    /**
     * Serializes one fit; comparing these bytes checks every field at once without relying on
     * StoredFit equality.
     */
    private fun StoredFit.bytes(): ByteArray =
        ByteArrayOutputStream().also { StoredFit.Serializer.writeItem(DataOutputStream(it), this) }.toByteArray()

    /**
     * Every module made here is active, with isEnabled left at StoredModule's default.
     */
    private fun module(itemId: Int, chargeId: Int? = null, mutation: StoredMutation? = null) =
        StoredModule(itemId, state = Module.State.ACTIVE, chargeId = chargeId, mutation = mutation)

    @Test
    fun storedFitRoundTripsThroughFile() {
        val storedFit = StoredFit(
            id = 7,
            name = "Every list",
            shipTypeId = 29984,
            tacticalMode = StoredTacticalMode(35676),
            subsystems = valueByEnum<SubsystemType.Kind, StoredSubsystem> { StoredSubsystem(45633 + it.ordinal) },
            highSlotRack = listOf(module(499, chargeId = 210), null, module(2404)),
            medSlotRack = listOf(module(527, mutation = StoredMutation(47702, "Unstable Stasis Webifier II", listOf(20 to -55.5, 54 to 14000.0)))),
            lowSlotRack = listOf(null, StoredModule(4403, isEnabled = false, state = Module.State.OVERLOADED, chargeId = null, mutation = null)),
            rigs = emptyList(),
            droneGroups = listOf(
                StoredDroneGroup(2456, size = 5, isActive = true, mutation = StoredMutation(60479, "Unstable Hobgoblin II", listOf(64 to 1.9))),
                StoredDroneGroup(2488, size = 127, isActive = false, mutation = null),
            ),
            cargoItems = listOf(StoredCargoItem(3554, 300)),
            implants = listOf(StoredImplant(27072, isEnabled = false)),
            boosters = listOf(StoredBooster(10155)),
            commandEffects = listOf(StoredRemoteEffect(3)),
            hostileEffects = listOf(StoredRemoteEffect(4, isEnabled = false)),
            friendlyEffects = listOf(StoredRemoteEffect(5)),
            moduleEffects = listOf(module(526)),
            droneEffects = listOf(StoredDroneGroup(2454, size = 2, isActive = true, mutation = null)),
        )
        val file = tempFile()
        StoredCollection(file, StoredFit.Serializer).add(storedFit)

        val readFit = StoredCollection(file, StoredFit.Serializer).items.single()
        // The fit that was read must write the same bytes as the original, so reading loses or
        // alters nothing that was written.
        assertContentEquals(storedFit.bytes(), readFit.bytes())
        // Only the command, hostile and friendly effects name other fits, in that order; the
        // module and drone effects add no ids.
        assertEquals(listOf(3, 4, 5), readFit.dependencyFitIds.toList())
        assertNull(readFit.highSlotRack[1])
        assertEquals(-55.5, readFit.medSlotRack[0]!!.mutation!!.attributeIdsAndValues[0].second)
        assertEquals(Module.State.OVERLOADED, readFit.lowSlotRack[1]!!.state)
        assertEquals(127, readFit.droneGroups[1].size)
    }

    @Test
    fun readsFitWrittenInFormatVersion1() {
        val file = tempFile()
        DataOutputStream(file.outputStream()).use { output ->
            output.writeInt(1)  // Format version
            output.writeInt(1)  // Number of fits
            output.writeInt(2)  // Fit id
            output.writeUTF("Old fit")
            output.writeInt(621)
            output.writeBoolean(false)  // Tactical mode
            output.writeBoolean(false)  // Subsystems
            output.writeByte(1)  // High slots: one launcher, enabled, active, with a charge
            output.writeBoolean(true)
            output.writeInt(499)
            // Bit 0 marks the module enabled, bits 1 and 2 hold its state, and bit 3 says that a
            // charge id follows, as the asserts on this module below show.
            output.writeByte(1 or (2 shl 1) or (1 shl 3))
            output.writeInt(210)
            output.writeShort(0)  // Extra attributes
            repeat(3) { output.writeByte(0) }  // Medium and low slots, rigs
            output.writeByte(1)  // Drone groups: 3 active Hobgoblin I
            output.writeInt(2454)
            // The high bit marks the group active and the low seven bits give its size, 3, as the
            // asserts below check.
            output.writeByte(0x83)
            output.writeShort(0)  // Cargo
            output.writeByte(0)  // Implants
            output.writeByte(0)  // Boosters
        }

        val storedFit = StoredCollection(file, StoredFit.Serializer).items.single()
        assertEquals("Old fit", storedFit.name)
        assertEquals(210, storedFit.highSlotRack.single()!!.chargeId)
        assertEquals(Module.State.ACTIVE, storedFit.highSlotRack.single()!!.state)
        // The version 1 record holds no mutation field, so the module is read without one.
        assertNull(storedFit.highSlotRack.single()!!.mutation)
        assertEquals(3, storedFit.droneGroups.single().size)
        assertTrue(storedFit.droneGroups.single().isActive)
        // Version 1 has no remote effects, so the fit depends on no other fit.
        assertTrue(storedFit.dependencyFitIds.none())
    }

    @Test
    fun unknownItemIdRaisesCorruptStoredFit() {
        val fittingEngine = FittingEngine(EveData.load())
        // The check expects EveData not to know ship type 1 or module type 1; both fits share id 1
        // but go into separate files.
        val unknownShip = storedFit(id = 1, shipTypeId = 1)
        val unknownModule = storedFit(id = 1, shipTypeId = 621, lowSlotRack = listOf(activeModule(1)))
        for (storedFit in listOf(unknownShip, unknownModule)) {
            val file = tempFile()
            StoredCollection(file, StoredFit.Serializer).add(storedFit)
            // Load suspends, so it runs in runBlocking inside the assertion, whose block is not a
            // suspending one.
            assertFailsWith<CorruptStoredFit> {
                runBlocking { FitRepository.load(file, fittingEngine) }
            }
        }
    }
}
