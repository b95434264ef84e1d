/*
 * Checks values the fitting engine derives from attributes: effective HP and resist factors,
 * capacitor stability and recharge, and local and remote repair. It also covers weapon and drone
 * damage, drone limits, jam chances and effects from other fits. Each test builds fits through
 * edit, which runs a block inside engine.modify and blocks until it returns. It then compares
 * derived properties with hand-computed numbers.
 */
package ixlavik.fitting

import eve.data.DamageType
import eve.data.EveData
import eve.data.SensorType
import kotlinx.coroutines.runBlocking
import kotlin.math.pow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DerivedValuesTest {

    private val eveData = EveData.load()
    private val engine = FittingEngine(eveData)

    private fun <T> edit(block: FittingEngine.ModificationScope.() -> T): T = runBlocking { engine.modify(block) }

    private fun newFit(shipName: String) = edit { newFit(eveData.shipTypeOrNull(shipName)!!) }

    /**
     * Fits a module by name into slotIndex and loads the charge in the same edit when one is
     * given; the !! make an unknown name fail the test at once.
     */
    private fun Fit.fitted(name: String, slotIndex: Int = 0, charge: String? = null) = edit {
        fitModule(this@fitted, eveData.moduleTypeOrNull(name)!!, slotIndex).also { module ->
            charge?.let { setCharge(module, eveData.chargeTypeOrNull(it)!!) }
        }
    }

    private fun drone(name: String) = eveData.droneTypeOrNull(name)!!

    @Test
    fun ehpFollowsResistFactors() {
        val fit = newFit("Caracal")
        val shield = fit.defenses.shield
        // resistFactor is the reciprocal, 1 / 0.725 ≈ 1.379, and shield EHP is 2100 × 1.25 = 2625
        // times that, about 3620.7.
        assertEquals(1 / 0.725, shield.resistFactor.value, 1e-9)
        assertEquals(2100 * 1.25 / 0.725, shield.ehp.value, 1e-6)
        assertEquals(2.0, 0.5.resistFactor())

        // The hardener multiplies the armor value, 0.675 × 0.85 ≈ 0.574, which gives a factor of
        // about 1.743.
        fit.fitted("Reactive Armor Hardener")
        assertEquals(1 / (0.675 * 0.85), fit.defenses.armor.resistFactor.value, 1e-9)
        // Total EHP adds the three layers; the hull term has no 1.25 factor.
        val expected = 2100 * 1.25 / 0.725 + 1300 * 1.25 / (0.675 * 0.85) + 1500 / 0.67
        assertEquals(expected, fit.defenses.ehp.value, 1e-6)
        // Raw HP is 2625 + 1625 + 1500 = 5750.
        assertEquals(2100 * 1.25 + 1300 * 1.25 + 1500, fit.defenses.hp.value, 1e-6)
    }

    @Test
    fun capacitorIsStableOrRunsOut() {
        val fit = newFit("Caracal")
        assertEquals(CapacitorStability.Stable(1.0), fit.capacitor.stability.value)
        // 2.5 × 1750 / 341 ≈ 12.83.
        assertEquals(2.5 * 1750 / 341, fit.capacitor.peakRechargeRate.value, 1e-9)

        val afterburner = fit.fitted("10MN Afterburner II")
        // assertIs returns the value cast to Stable, so its fields can be read.
        val stable = assertIs<CapacitorStability.Stable>(fit.capacitor.stability.value)
        assertTrue(stable.minCapacityRelative in 0.9..0.99)

        // Removes by slot type and index; the afterburner sits in slot 0.
        edit { removeModule(fit, afterburner.type.slotType, 0) }
        fit.fitted("50MN Microwarpdrive II")
        val unstable = assertIs<CapacitorStability.Unstable>(fit.capacitor.stability.value)
        // 13.5 GJ/s against at most 9.6 GJ/s of recharge: empty within minutes, not at once
        assertTrue(unstable.timeUntilDepleted in 60_000.0..1_200_000.0, "$unstable")
    }

    @Test
    fun ancillaryRepairerRepairsMoreWithPastePerClip() {
        val fit = newFit("Vexor")
        val repairer = fit.fitted("Medium Ancillary Armor Repairer")
        // Repair Systems V shortens the cycle by 25%.
        assertEquals(108 / 8.4375 / 0.7, fit.defenses.armor.ehpRepairedLocally.value, 1e-9)
        // With paste the amount per cycle triples from 108 to 324, so the rate goes from about
        // 18.29 to about 54.86.
        edit { setCharge(repairer, eveData.chargeTypeOrNull("Nanite Repair Paste")!!) }
        assertEquals(324 / 8.4375 / 0.7, fit.defenses.armor.ehpRepairedLocally.value, 1e-9)
        // Per clip, 8 cycles give 324 × 8 = 2592, over 8 × 8437.5 = 67500.
        assertEquals(Module.ValuePerClip(324.0 * 8, 8, 8 * 8437.5), repairer.armorHpRepairedPerClip!!.value)
    }

    @Test
    fun weaponDpsWithDamageAmplifiers() {
        val vexor = newFit("Vexor")
        val blaster = vexor.fitted("Heavy Neutron Blaster II", charge = "Antimatter Charge M")
        vexor.fitted("Magnetic Field Stabilizer II")
        // Multiplier: amplifier, Surgical Strike V, hull; rate of fire: amplifier, Gunnery V
        val turretVolley = 28 * 3.3 * 1.1 * 1.15 * 1.5
        // Divided by the cycle time, 3.56 × 0.895 × 0.9 ≈ 2.868, this gives about 61.14 DPS, and
        // the fit's DPS equals the blaster's.
        val turretDps = turretVolley / (3.56 * 0.895 * 0.9)
        assertEquals(turretVolley, blaster.volleyDamage!!.value, 1e-9)
        assertEquals(turretDps, vexor.firepower.weaponDps.value, 1e-9)
        edit { setState(blaster, Module.State.OVERLOADED) }
        // Overloading raises the module's DPS by 15%, to about 70.31.
        assertEquals(turretDps * 1.15, blaster.dps!!.value, 1e-9)
        edit { setState(blaster, Module.State.ONLINE) }
        // Once the blaster is only online, the fit's volley counts nothing from it, so the volley
        // is 0.
        assertEquals(0.0, vexor.firepower.weaponVolleyDamage.value)

        val caracal = newFit("Caracal")
        // The launcher gets its charge in the same edit; the expected DPS below is 83 × 1.21 ≈
        // 100.43 over 10.92 × 0.8055 ≈ 8.796, about 11.42.
        val launcher = caracal.fitted("Light Missile Launcher II", charge = "Scourge Light Missile")
        caracal.fitted("Ballistic Control System II")
        // Missile damage multiplier: amplifier, Warhead Upgrades V; rate of fire: amplifier, Missile Launcher Operation V
        assertEquals(83 * 1.1 * 1.1 / (10.92 * 0.895 * 0.9), caracal.firepower.weaponDps.value, 1e-9)
        // Missile velocity +50% by the hull, flying 5 s
        val range = launcher.loadedCharge!!.missileRange!!.value
        // 28125 is 5 s of flight at the boosted velocity, so the velocity before the hull's 50%
        // works out to 28125 / 5 / 1.5 = 3750.
        assertEquals(MissileRange(28125.0, 1.0, 28125.0, 0.0), range)
    }

    @Test
    fun droneGroupsAreLimitedByBandwidthBayAndCount() {
        val fit = newFit("Vexor")
        // The same three limits allow five Hammerheads but only three Berserkers, so the group
        // size depends on the drone type.
        assertEquals(5, maxDroneGroupSize(drone("Hammerhead II"), 75.0, 125, 5))
        assertEquals(3, maxDroneGroupSize(drone("Berserker SW-900"), 75.0, 125, 5))
        // With the second limit at 20, not even one Berserker can be fitted.
        assertFalse(canDroneTypeBeFitted(drone("Berserker SW-900"), 75.0, 20, 5))

        // Only the Hobgoblin group is activated; the Hammerheads stay inactive.
        val hobgoblins = edit { fit.addDroneGroup(drone("Hobgoblin II"), 5).also { setActive(it, true) } }
        edit { fit.addDroneGroup(drone("Hammerhead II"), 5) }
        val drones = fit.drones
        // Bandwidth and active count come out at 25 and 5 with only the Hobgoblins active, while
        // the bay's 75 counts both groups.
        assertEquals(listOf(25.0, 75.0), listOf(drones.bandwidth.used.value, drones.bandwidth.total.value))
        assertEquals(listOf(75, 125), listOf(drones.capacity.used.value, drones.capacity.total.value))
        assertEquals(listOf(5, 5), listOf(drones.activeCount.used.value, drones.activeCount.total.value))
        // Drone Interfacing V, Light Drone Operation V and the hull
        val volley = 5 * 12 * 1.92 * 1.5 * 1.25 * 1.5
        // 5 × 12 × 1.92 × 1.5 × 1.25 × 1.5 = 324.
        assertEquals(volley, hobgoblins.totalVolleyDamage!!.value, 1e-9)
        // Drone DPS is that volley divided by 4, which gives 81.
        assertEquals(volley / 4, fit.firepower.droneDps.value, 1e-9)
        // All of the group's damage is thermal, so the thermal share is 1.0.
        assertEquals(1.0, hobgoblins.damageProportionByType[DamageType.THERMAL]!!.value)
    }

    @Test
    fun jamChanceOfModulesAndDrones() {
        // The module, strength 2.4 against 16, misses with 0.85, and each of five drones of
        // strength 1 misses with 15/16. The chance is 1 minus the product: 1 − 0.85 × 0.7242 ≈
        // 0.3844.
        assertEquals(1 - 0.85 * (15.0 / 16).pow(5), jamChance(16.0, listOf(2.4), listOf(1.0 to 5)), 1e-12)
        // Strength 20 against 16 gives exactly 1.0, not more.
        assertEquals(1.0, jamChance(16.0, listOf(20.0)))

        val target = newFit("Caracal")
        assertEquals(SensorType.GRAVIMETRIC, target.targeting.sensors.type)
        // The ECM module effect is computed against the Caracal's gravimetric sensors: 2.4 / 16 =
        // 0.15.
        val ecm = edit { target.addModuleEffect(eveData.moduleTypeOrNull("Multispectral ECM I")!!)!! }
        assertEquals(2.4 / 16, ecm.jamChance(target)!!.value, 1e-12)
    }

    @Test
    fun remoteEffectsChangeTheTargetFit() {
        val target = newFit("Caracal")
        // 235 × 1.25 = 293.75.
        val velocity = 235 * 1.25
        assertEquals(velocity, target.propulsion.baseMaxVelocity.value)

        val hostile = newFit("Vexor")
        val web = hostile.fitted("Stasis Webifier II")
        // The hostile fit's active web cuts velocity to 40%, about 117.5.
        val hostileEffect = edit { target.addHostileEffect(hostile) }
        assertEquals(velocity * 0.4, target.propulsion.baseMaxVelocity.value, 1e-9)
        // A change to the source recomputes the target.
        edit { setState(web, Module.State.ONLINE) }
        assertEquals(velocity, target.propulsion.baseMaxVelocity.value, 1e-9)
        edit { setState(web, Module.State.ACTIVE) }

        // Each drone webs on its own, stacking penalized with the module.
        edit { setActive(target.addDroneEffect(drone("Berserker SW-900"), 1), true) }
        // The drone's 20% cut is scaled by stackingPenaltyFactor(1), as the second web after the
        // module.
        assertEquals(velocity * 0.4 * (1 - 0.2 * stackingPenaltyFactor(1)), target.propulsion.baseMaxVelocity.value, 1e-9)

        val friendly = newFit("Vexor")
        friendly.fitted("Medium Remote Armor Repairer I")
        val friendlyEffect = edit { target.addFriendlyEffect(friendly) }
        // Remote repair of 192 per 6 is 32 HP/s, which divided by 0.675 gives about 47.41 EHP/s.
        assertEquals(192.0 / 6 / 0.675, target.defenses.armor.ehpRepairedByRemoteEffects.value, 1e-9)
        // Drone rates are those of one drone; the fit gets them from every drone of the group.
        val bots = edit { target.addDroneEffect(drone("Light Armor Maintenance Bot I"), 2).also { setActive(it, true) } }
        // One bot repairs 18 / 5 = 3.6 HP/s.
        assertEquals(18.0 / 5, bots.armorHpRepairedPerSecond!!.value, 1e-9)
        // With two bots, (32 + 7.2) / 0.675 ≈ 58.07.
        assertEquals((192.0 / 6 + 2 * 18.0 / 5) / 0.675, target.defenses.armor.ehpRepairedByRemoteEffects.value, 1e-9)

        edit {
            setEnabled(hostileEffect, false)
            // The drone effect added earlier is the only hostile effect marked isByAuxiliaryFit,
            // so single finds it and it is disabled too.
            setEnabled(target.hostileEffects.value.single { it.isByAuxiliaryFit }, false)
            setEnabled(friendlyEffect, false)
        }
        // With every effect disabled, velocity, remote repair and active hostile effects all
        // return to those of the bare fit.
        assertEquals(velocity, target.propulsion.baseMaxVelocity.value)
        assertEquals(0.0, target.defenses.armor.ehpRepairedByRemoteEffects.value)
        assertEquals(emptyList(), target.activeHostileEffects.value)
    }

    @Test
    fun commandBurstsActThroughCommandEffectsOnly() {
        val target = newFit("Caracal")
        val booster = newFit("Vexor")
        booster.fitted("Shield Command Burst I", charge = "Shield Harmonizing Charge")
        val emResonance = target.defenses.shield.resonances[DamageType.EM]
        // As a hostile effect the burst leaves EM resonance at 1.0.
        edit { target.addHostileEffect(booster) }
        assertEquals(1.0, emResonance.value)
        // Added as a command effect, the same fit lowers EM resonance to 0.92.
        edit { target.addCommandEffect(booster) }
        assertEquals(0.92, emResonance.value, 1e-9)
    }
}
