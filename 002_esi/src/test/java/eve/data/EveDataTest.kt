/*
 * Checks the loaded game data end to end. It covers lookups by id, name, variation and market
 * group; ship-specific tactical modes and subsystems; mutation clamping; the group-id predicates;
 * and the implant comparators. EveData is loaded when the test class is instantiated. The module
 * helper throws a NullPointerException for an unknown name, so a renamed type shows up as an error
 * rather than as a failed assertion.
 */
package eve.data

import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isElectronicCounterMeasuresDrone
import eve.data.typeid.isMiningDrone
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isRemoteRepairingDrone
import eve.data.typeid.isShieldBooster
import eve.data.typeid.isShieldBoosterInclAncillary
import eve.data.typeid.isStasisWebifyingDrone
import eve.data.typeid.isTurret
import eve.data.typeid.isTurretOrVortonProjector
import eve.data.typeid.isWarpScramblerOrDisruptor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EveDataTest {

    private val eveData = EveData.load()

    private fun module(name: String) = eveData.moduleTypeOrNull(name)!!

    @Test
    fun loadsTypesWithAttributesAndModifiers() {
        val caracal = eveData.shipTypeOrNull(621)!!
        assertEquals("Caracal", caracal.name)
        // valueOf must yield the Int 5 here; a Double 5.0 would not equal it.
        assertEquals(5, eveData.attributes.launcherSlotsLeft.valueOf(caracal.attributeValue(eveData.attributes.launcherSlotsLeft)))
        // The Caracal has no value of its own for damageMultiplier, so the attribute's default of
        // 1.0 is returned.
        assertEquals(1.0, caracal.attributeValue(eveData.attributes.damageMultiplier), "default value")

        val hardener = module("Reactive Armor Hardener")
        // Takes the first modifier, so this relies on the hardener's modifiers starting with the
        // EM armor resonance one.
        val modifier = hardener.modifiers.first()
        assertEquals(AttributeModifier.AffectedItems.SHIP, modifier.affectedItems)
        assertEquals(AttributeModifier.Operation.PRE_MULTIPLY, modifier.operation)
        assertEquals(AttributeModifier.State.ACTIVE, modifier.state)
        assertEquals(eveData.attributes.armorResonance[DamageType.EM], modifier.affectedAttribute)
        assertTrue(modifier.affectedAttribute.isStackingPenalized)

        assertEquals(eveData.attributes.maxVelocity, eveData.attributes[37])
        // Lookup by an unknown name returns null, while lookup by a negative id throws
        // IllegalArgumentException.
        assertNull(eveData.attributes["noSuchAttribute"])
        assertFailsWith<IllegalArgumentException> { eveData.attributes[-1] }
    }

    @Test
    fun looksUpByIdNameAndVariation() {
        assertEquals(module("Stasis Webifier II"), eveData.moduleTypeOrNull(527))
        assertNull(eveData.moduleTypeOrNull("Stasis Webifier III"))
        // The variation list must come back in exactly this order, so its ordering is part of the
        // tested behavior.
        assertEquals(
            listOf("Light Missile Launcher I", "Light Missile Launcher II", "Caldari Navy Light Missile Launcher"),
            eveData.moduleTypesByVariationParentTypeId(499).map { it.name })
        // A charge is also reachable as a cargo item: id 263 must resolve to Cap Booster 25.
        assertEquals(eveData.chargeTypeOrNull("Cap Booster 25"), eveData.cargoItemTypeOrNull(263))
        assertEquals("Tritanium", eveData.cargoItemTypeOrNull("Tritanium")?.name)

        val hobgoblin = eveData.droneTypeOrNull("Hobgoblin I")!!
        // Compared as sets, so the order of the market group's drones does not matter.
        assertEquals(
            setOf("Hobgoblin I", "Hobgoblin II", "Federation Navy Hobgoblin", "Warrior I", "Warrior II", "Acolyte I"),
            eveData.droneTypesByMarketGroup(hobgoblin.marketGroup!!).map { it.name }.toSet())

        val blaster = module("Heavy Neutron Blaster II")
        assertEquals(setOf("Antimatter Charge M", "Iron Charge M", "Caldari Navy Antimatter Charge M"),
            eveData.chargesForModule(blaster).map { it.name }.toSet())
        // Only the number of capacitor booster charges is checked.
        assertEquals(4, eveData.chargesForModule(module("Small Capacitor Booster I")).size)
    }

    @Test
    fun tacticalModesAndSubsystemsBelongToTheirShips() {
        val jackdaw = eveData.shipTypeOrNull(34828)!!
        assertTrue(jackdaw.hasTacticalModes && !jackdaw.usesSubsystems)
        // The tactical mode types are indexed by TacticalModeType.Kind.
        assertEquals("Jackdaw Sharpshooter Mode", eveData.tacticalModeTypes(jackdaw)[TacticalModeType.Kind.SHARPSHOOTER].name)

        val tengu = eveData.shipTypeOrNull(29984)!!
        assertTrue(tengu.usesSubsystems)
        // A ship that uses subsystems has no tactical modes, so the OrNull lookup returns null.
        assertNull(eveData.tacticalModeTypesOrNull(tengu))
        val subsystems = eveData.subsystemTypes(tengu)
        // Every subsystem kind must have at least two types, and each type must be of the kind it
        // is listed under.
        SubsystemType.Kind.entries.forEach { kind -> assertTrue(subsystems[kind].size >= 2 && subsystems[kind].all { it.kind == kind }) }
    }

    @Test
    fun mutationKeepsValuesWithinRanges() {
        val web = module("Stasis Webifier II")
        val mutaplasmid = eveData.mutaplasmidOrNull("Unstable Stasis Webifier Mutaplasmid")!!
        assertEquals(mutaplasmid, eveData.mutaplasmid(mutaplasmid.id))
        val attributes = eveData.attributes
        val name = eveData.defaultMutatedName(web, mutaplasmid)
        assertEquals("Unstable Stasis Webifier II", name)

        // speedFactor is -60 with factors 0.9..1.15: -69 is the strongest value; maxRange is 10 km with 0.8..1.15
        val mutated = web.mutated(eveData, mutaplasmid, name, mapOf(attributes.speedFactor to -80.0, attributes.maxRange to 9000.0))
        // The mutated type keeps the base item id but takes the given name.
        assertEquals(web.itemId, mutated.itemId)
        assertEquals(name, mutated.name)
        assertEquals(-69.0, mutated.attributeValue(attributes.speedFactor), 1e-9)
        assertEquals(9000.0, mutated.attributeValue(attributes.maxRange))
        // No value is given for cpu, so it equals the base value.
        assertEquals(web.attributeValue(attributes.cpu), mutated.attributeValue(attributes.cpu))
        assertEquals(web, mutated.mutation!!.baseType)
        // The mutaplasmid mutates four attributes, and all four appear in the mutation even when
        // no value was given for them.
        assertEquals(4, mutated.mutation!!.mutatedAttributesAndValues().size)

        // Mutating a mutated type starts again from the base type
        val remutated = mutated.mutated(eveData, mutaplasmid, name, emptyMap())
        assertEquals(web, remutated.mutation!!.baseType)
        // With no values given, speedFactor returns to the base -60.
        assertEquals(-60.0, remutated.attributeValue(attributes.speedFactor))

        val drone = eveData.droneTypeOrNull("Hobgoblin II")!!
        // single() fails unless exactly one mutaplasmid applies to the drone.
        val droneMutaplasmid = eveData.mutaplasmidsFor(drone).single()
        val mutatedDrone = drone.mutated(eveData, droneMutaplasmid, "x", mapOf(attributes.damageMultiplier to 0.1))
        assertEquals(drone, mutatedDrone.baseType)
        // 0.1 is far below the range, so it is clamped to the lowest factor, 0.9, times the base
        // 1.92.
        assertEquals(1.92 * 0.9, mutatedDrone.attributeValue(attributes.damageMultiplier), 1e-9)
    }

    @Test
    fun predicatesRecognizeShippedTypes() {
        assertTrue(module("Heavy Neutron Blaster I").isTurret)
        assertFalse(module("Light Missile Launcher II").isTurret)
        assertTrue(eveData.isMissileLauncher(module("Caldari Navy Light Missile Launcher")))
        assertTrue(eveData.isTurretOrVortonProjector(module("Federation Navy Heavy Neutron Blaster")))
        assertFalse(module("Medium Ancillary Shield Booster").isShieldBooster)
        assertTrue(eveData.isShieldBoosterInclAncillary(module("Medium Ancillary Shield Booster")))
        // Both kinds are accepted because they share one group.
        assertTrue(module("Warp Disruptor I").isWarpScramblerOrDisruptor && module("Warp Scrambler II").isWarpScramblerOrDisruptor)

        val drone = { name: String -> eveData.droneTypeOrNull(name)!! }
        assertTrue(eveData.isCombatDrone(drone("Hammerhead II")))
        assertTrue(eveData.isMiningDrone(drone("Mining Drone I")))
        assertTrue(eveData.isStasisWebifyingDrone(drone("Berserker SW-900")))
        // Hornet EC-300 is in the electronic warfare drone group and in none of the excluded id
        // sets, so it counts as ECM but not as a combat drone.
        assertTrue(drone("Hornet EC-300").isElectronicCounterMeasuresDrone())
        assertTrue(drone("Light Armor Maintenance Bot I").isRemoteRepairingDrone())
        assertFalse(eveData.isCombatDrone(drone("Hornet EC-300")))
    }

    @Test
    fun implantComparatorsOrderVariations() {
        // Each comparator in the then() chain ties the implants it cannot rank, which lets the
        // next comparator decide.
        val comparator = IMPLANT_NUMBERS_COMPARATOR.then(LEARNING_IMPLANTS_COMPARATOR).then(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR)
        fun sorted(parentName: String) = eveData.implantTypesByVariationParentTypeId(eveData.implantTypeOrNull(parentName)!!.itemId)
            .reversed().sortedWith(comparator).map { it.name }

        assertEquals(listOf("RP-901", "RP-903", "RP-905"),
            sorted("Inherent Implants 'Noble' Repair Proficiency RP-901").map { it.takeLast(6) })
        assertEquals(listOf("Limited Ocular Filter", "Ocular Filter - Basic", "Ocular Filter - Standard",
            "Ocular Filter - Improved", "Ocular Filter - Advanced", "Ocular Filter - Elite"), sorted("Ocular Filter - Basic"))
        assertEquals(listOf("Low-grade Slave Beta", "Mid-grade Slave Beta", "High-grade Slave Beta"), sorted("High-grade Slave Beta"))
        // All three comparators must tie on this pair, so the chain returns 0.
        assertEquals(0, comparator.compare(eveData.implantTypeOrNull("High-grade Slave Alpha")!!, eveData.implantTypeOrNull(27070)!!))
    }
}
