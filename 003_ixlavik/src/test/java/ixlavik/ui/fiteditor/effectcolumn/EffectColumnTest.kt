/*
 * Checks the texts and values that the fit editor's effect column shows for modules, implants,
 * boosters, subsystems, drones and tactical modes. It also checks the lower-level helpers that
 * combine effect magnitudes and format them. Fits are built through a FittingEngine owned by the
 * test instance, with each edit run to completion by runBlocking. The composable display functions
 * are evaluated by composing them once in a throwaway scene. Most tests assert the displayed text;
 * others compare the effect sources chosen for an item type, or the Value or Missing result of a
 * source's valueOrMissingText.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import eve.data.AttributeModifier.Operation
import eve.data.AttributeModifier.Operation.*
import eve.data.EveItemType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import ixlavik.FittingContext
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame

class EffectColumnTest {

    private val eveData = FittingContext.eveData
    /**
     * Fits here are made and changed through this engine rather than through
     * FittingContext.fittingEngine.
     */
    private val engine = FittingEngine(eveData)

    /**
     * Runs block inside engine.modify and waits for it, returning whatever block returns, such as
     * the fitted module or implant.
     */
    private fun <T> edit(block: FittingEngine.ModificationScope.() -> T): T = runBlocking { engine.modify(block) }

    /**
     * The !! fails the test at once if the ship name is not in the data.
     */
    private fun newFit(shipName: String): Fit = edit { newFit(eveData.shipTypeOrNull(shipName)!!) }

    /**
     * The value [content] returns when composed once.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun <T> composed(content: @Composable () -> T): T {
        var result: T? = null
        // result is read right after close with no render in between, so the code relies on
        // content having run while the scene was being constructed.
        ImageComposeScene(width = 1, height = 1) { result = content() }.close()
        // The cast is unchecked because T may itself be nullable, so a null result is passed
        // through as null.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private fun effects(operation: Operation, vararg magnitudes: Double?): List<AppliedEffect> {
        // Every effect targets the same capacity property with base 0.0; only the operation and
        // the magnitudes differ.
        val property = AttributeProperty(eveData.attributes.capacity, 0.0)
        // A null magnitude is an effect whose size is unknown, which cumulativeMagnitude skips.
        return magnitudes.map { magnitude -> AppliedEffect(property, operation).apply { magnitudeState.value = magnitude } }
    }

    /**
     * invert asks for the combined change mirrored to its opposite, as the expected pairs below
     * show.
     */
    private fun cumulative(effects: List<AppliedEffect>, invert: Boolean) = composed { cumulativeMagnitude(effects, invert) }

    @Test
    fun cumulativeMagnitudeCombinesEffectsByOperationAndInvertsTheResult() {
        // Each pair is the combined magnitude and its inverse. Percent and multiplier operations
        // compound: ADD_PERCENT 10 and 20 give 1.1 × 1.2 = +32%, not 30. Inverting mirrors the
        // change. MULTIPLY_PERCENT 90 and 80 give 72, a 28% drop, which inverts to 128.
        // POST_DIVIDE 2 and 4 give 8, that is ×0.125 or a drop of 87.5%; inverted, that is ×1.875,
        // which as a divisor is 8/15.
        val expected = listOf(
            PRE_MULTIPLY to (1.32 to 0.68),
            ADD to (15.0 to -15.0),
            ADD_PERCENT to (32.0 to -32.0),
            MULTIPLY_PERCENT to (72.0 to 128.0),
            POST_DIVIDE to (8.0 to 8.0 / 15),
        )
        val magnitudes = mapOf(PRE_MULTIPLY to listOf(1.1, 1.2), ADD to listOf(5.0, 10.0), ADD_PERCENT to listOf(10.0, 20.0),
            MULTIPLY_PERCENT to listOf(90.0, 80.0), POST_DIVIDE to listOf(2.0, 4.0))
        for ((operation, values) in expected) {
            val effects = effects(operation, *magnitudes.getValue(operation).toTypedArray())
            assertEquals(values.first, cumulative(effects, invert = false)!!, 1e-9, "$operation")
            assertEquals(values.second, cumulative(effects, invert = true)!!, 1e-9, "$operation inverted")
        }
        // SET keeps the last magnitude, 7 of 3 and 7, and SET_MAX_ABS keeps the largest absolute
        // one, 5 from -5 and 3. SET has no inverse, so invert throws.
        assertEquals(7.0, cumulative(effects(SET, 3.0, 7.0), invert = false))
        assertEquals(5.0, cumulative(effects(SET_MAX_ABS, -5.0, 3.0), invert = false))
        assertFailsWith<IllegalArgumentException> { 7.0.invert(SET) }
        // Unknown magnitudes are skipped; mixed operations have no cumulative magnitude.
        assertEquals(2.0, cumulative(effects(ADD, null, 2.0), invert = false))
        assertNull(cumulative(effects(ADD, 1.0) + effects(ADD_PERCENT, 1.0), invert = false))
    }

    @Test
    fun effectMagnitudesAreShownAsChangesOfTheirOperation() {
        // This units formatter puts + only before signed positive values and appends " m"; it
        // ignores its third argument.
        val units: (Double, Boolean, Boolean) -> String = { value, signed, _ -> (if (signed && value > 0) "+" else "") + "${value.toInt()} m" }
        // Multiplier operations are shown as the percent change they cause: 1.15 as +15%, 85
        // percent of the value as -15%, and division by 1.25, that is ×0.8, as -20%.
        assertEquals("+15%", effectMagnitudeAsText(1.15, POST_MULTIPLY, isCellDisplay = true, units))
        assertEquals("-15%", effectMagnitudeAsText(85.0, MULTIPLY_PERCENT, isCellDisplay = true, units))
        assertEquals("-20%", effectMagnitudeAsText(1.25, POST_DIVIDE, isCellDisplay = true, units))
        assertEquals("+5.4%", effectMagnitudeAsText(5.42, ADD_PERCENT, isCellDisplay = true, units))
        assertEquals("+5.4%", effectMagnitudeAsText(5.42, ADD_PERCENT, isCellDisplay = false, units))
        // Absolute operations go through the units formatter instead: SUBTRACT 5 becomes a signed
        // -5 m, SET 300 an unsigned 300 m, and an ADD of 0 shows nothing at all.
        assertEquals("-5 m", effectMagnitudeAsText(5.0, SUBTRACT, isCellDisplay = true, units))
        assertEquals("300 m", effectMagnitudeAsText(300.0, SET, isCellDisplay = true, units))
        assertNull(effectMagnitudeAsText(0.0, ADD, isCellDisplay = true, units))
        // A range joins its two ends with an en dash under one sign and unit. A list of 5 and 10
        // shows as 5.0 and 10 joined by MULTIPLE_VALUES_SEPARATOR.
        assertEquals("+5.4–247%", effectMagnitudeRangeAsText(5.42, 247.0, ADD_PERCENT, isCellDisplay = false, units))
        assertEquals("+5.0${MULTIPLE_VALUES_SEPARATOR}10%", effectMagnitudeListAsText(listOf(5.0, 10.0), ADD_PERCENT, isCellDisplay = true, units))
    }

    @Test
    fun implantShowsTheChangeItMakes() {
        val fit = newFit("Caracal")
        val implant = edit { fitImplant(fit, eveData.implantTypeOrNull("High-grade Slave Alpha")!!) }
        // The !! is needed because the displayed effect can be null when there is nothing to show,
        // as the online-module test below expects.
        assertEquals("+4.0%", composed { fit.displayedImplantEffect(implant) }!!.text)
    }

    @Test
    fun boosterWithNothingToAffectShowsNotAvailableWithTheReason() {
        val fit = newFit("Caracal")
        val booster = edit { fitBooster(fit, eveData.boosterTypeOrNull("Standard Blue Pill Booster")!!) }
        // The Blue Pill has nothing on a bare Caracal to act on, so the cell reads N/A. Asking the
        // shield boost source directly, with an empty effects map, returns the reason as a Missing
        // value.
        assertEquals("N/A", composed { displayedBoosterEffect(fit, booster) }!!.text)
        val missing = composed {
            CommonEffectSources.SHIELD_BOOST_AMOUNT.valueOrMissingText(fit, AffectingItemInfo(fit, emptyMap()), isCellDisplay = true)
        }
        assertEquals(Missing("No shield boosters fitted"), missing)
    }

    @Test
    fun boosterAndSubsystemShowTheirMainChange() {
        val caracal = newFit("Caracal")
        // The launcher is loaded first, so the Crash booster has missile stats on the fit to
        // change.
        edit { setCharge(fitModule(caracal, eveData.moduleTypeOrNull("Light Missile Launcher II")!!, 0), eveData.chargeTypeOrNull("Scourge Light Missile")!!) }
        val crash = edit { fitBooster(caracal, eveData.boosterTypeOrNull("Standard Crash Booster")!!) }
        assertEquals("-10%", composed { displayedBoosterEffect(caracal, crash) }!!.text)
        val tengu = newFit("Tengu")
        edit { setSubsystem(tengu, eveData.subsystemTypeOrNull("Tengu Core - Augmented Graviton Reactor")!!) }
        // The subsystem fitted above is read back from the core slot's flow.
        val reactor = tengu.subsystemFlowByKind!![SubsystemType.Kind.CORE].value!!
        assertEquals("+450 MW", composed { displayedSubsystemEffect(tengu, reactor) }!!.text)
    }

    @Test
    fun damageAmplifierShowsItsDamageIncrease() {
        val fit = newFit("Vexor")
        edit { fitModule(fit, eveData.moduleTypeOrNull("Heavy Neutron Blaster II")!!, 0) }
        // The blaster is fitted first, so the stabilizer has a hybrid turret on the fit to act on.
        val stabilizer = edit { fitModule(fit, eveData.moduleTypeOrNull("Magnetic Field Stabilizer II")!!, 0) }
        assertEquals("+10%", composed { displayedModuleEffect(fit, stabilizer) }!!.text)
    }

    @Test
    fun missileDamageModuleShowsItsMissileDpsIncrease() {
        val fit = newFit("Caracal")
        edit { fitModule(fit, eveData.moduleTypeOrNull("Light Missile Launcher II")!!, 0) }
        val bcs = edit { fitModule(fit, eveData.moduleTypeOrNull("Ballistic Control System II")!!, 0) }
        // The BCS has two effect sources, and the +10% in its cell is the change it makes to the
        // fit.
        assertEquals(listOf("missile DPS", "missile launcher rate of fire"),
            eveData.effectSources(bcs.type, AffectingItemKind.MODULE).map { it.description })
        assertEquals("+10%", composed { displayedModuleEffect(fit, bcs) }!!.text)
    }

    @Test
    fun hardenerOfSeveralResistancesShowsTheResistancesTheyGainAsOneEntry() {
        val fit = newFit("Caracal")
        val hardener = edit { fitModule(fit, eveData.moduleTypeOrNull("Reactive Armor Hardener")!!, 0) }
        // The hardener's several resistance bonuses collapse into one armor resistances source.
        assertEquals(listOf("armor resistances"), eveData.effectSources(hardener.type, AffectingItemKind.MODULE).map { it.description })
        // The armor resonances 0.5, 0.55, 0.75 and 0.9, times 0.85: the resistances gain 7.5, 8.25, 11.25 and 13.5 points.
        val gains = composed {
            // Built from the hardener's own applied effects, grouped by the property each one
            // targets.
            val info = AffectingItemInfo(fit, hardener.collectAppliedEffectsByTargetProperty())
            CommonEffectSources.MULTIPLE_ARMOR_RESISTANCES.valueOrMissingText(fit, info, isCellDisplay = false)
        }
        assertEquals(Value("+7.5% / +8.3% / +11.3% / +13.5%"), gains)
    }

    @Test
    fun ammoChangesTheRangeOfTheWeaponKindItLoadsIn() {
        val sources = eveData.effectSources(eveData.chargeTypeOrNull("Antimatter Charge M")!!, AffectingItemKind.MODULE)
        // Antimatter loads in hybrid turrets, so its range change is described as a change to
        // hybrid weapons.
        assertEquals(listOf("hybrid weapons optimal range"), sources.map { it.description })
    }

    @Test
    fun implantChangingChargeDamageShowsTheMissileDamageChange() {
        val fit = newFit("Caracal")
        edit { setCharge(fitModule(fit, eveData.moduleTypeOrNull("Light Missile Launcher II")!!, 0), eveData.chargeTypeOrNull("Scourge Light Missile")!!) }
        val implant = edit { fitImplant(fit, eveData.implantTypeOrNull("Zainou 'Snapshot' Light Missiles LM-903")!!) }
        // The implant changes charge damage, and the effect column reports the result as a change
        // to missile damage.
        assertEquals(listOf("missile damage"), eveData.effectSources(implant.type, AffectingItemKind.IMPLANT).map { it.description })
        assertEquals("+3.0%", composed { fit.displayedImplantEffect(implant) }!!.text)
    }

    @Test
    fun implantChangingTurretDamageShowsTheVolleyDamageOfItsTurretKind() {
        val fit = newFit("Vexor")
        edit { fitModule(fit, eveData.moduleTypeOrNull("Heavy Neutron Blaster II")!!, 0) }
        val implant = edit { fitImplant(fit, eveData.implantTypeOrNull("Zainou 'Deadeye' Medium Hybrid Turret MH-803")!!) }
        // Here the source is named after the kind of turret the implant boosts.
        assertEquals(listOf("hybrid weapon volley damage"), eveData.effectSources(implant.type, AffectingItemKind.IMPLANT).map { it.description })
        assertEquals("+3.0%", composed { fit.displayedImplantEffect(implant) }!!.text)
    }

    @Test
    fun onlineModuleShowsOnlyTheChangesItMakesWhileOnline() {
        val fit = newFit("Caracal")
        val launcher = edit { fitModule(fit, eveData.moduleTypeOrNull("Light Missile Launcher II")!!, 0) }
        val mwd = edit { fitModule(fit, eveData.moduleTypeOrNull("50MN Microwarpdrive II")!!, 0) }
        // Both modules are set ONLINE: the launcher then has no change to show in its cell, and
        // the microwarpdrive shows only what it does while online.
        edit {
            setCharge(launcher, eveData.chargeTypeOrNull("Scourge Light Missile")!!)
            setState(launcher, Module.State.ONLINE)
            setState(mwd, Module.State.ONLINE)
        }
        assertNull(composed { displayedModuleEffect(fit, launcher) })
        assertEquals("-25%", composed { displayedModuleEffect(fit, mwd) }!!.text)
    }

    @Test
    fun droneGroupsShowTheirDamageAndYieldInShortTexts() {
        val fit = newFit("Vexor")
        val hobgoblins = edit { fit.addDroneGroup(eveData.droneTypeOrNull("Hobgoblin II")!!, 2) }
        val miners = edit { fit.addDroneGroup(eveData.droneTypeOrNull("Mining Drone II")!!, 2) }
        // Combat drones are shown in dps and mining drones in m³ per hour, with thousands
        // separators.
        assertEquals("32.4 dps", composed { displayedDroneEffect(hobgoblins) }!!.text)
        assertEquals("4,500 m³/h", composed { displayedDroneEffect(miners) }!!.text)
    }

    @Test
    fun webDroneGroupShowsItsStackingPenalizedSpeedReduction() {
        val fit = newFit("Vexor")
        val drones = edit { fit.addDroneGroup(eveData.droneTypeOrNull("Berserker SW-900")!!, 2) }
        // -20% twice, the second reduced by the stacking penalty: 0.8 × (1 - 0.2 × 0.869) - 1 = -33.9%
        assertEquals("-34%", composed { displayedDroneEffect(drones) }!!.text)
    }

    @Test
    fun hostileEcmDronesShowTheirChanceToJamTheFit() {
        val fit = newFit("Caracal")
        // addDroneEffect is used here rather than addDroneGroup, and the text is worked out
        // against targetFit, the fit the drones act on.
        val hornets = edit { fit.addDroneEffect(eveData.droneTypeOrNull("Hornet EC-300")!!, 2) }
        // ECM strength 1 against the Caracal's sensor strength 16, by each of two drones: 1 - (15/16)² = 12.1%
        assertEquals("12%", composed { displayedDroneEffect(hornets, targetFit = fit) }!!.text)
    }

    @Test
    fun tacticalModeShowsItsBonusWithItsSign() {
        val fit = newFit("Jackdaw")
        edit { setTacticalMode(fit, eveData.tacticalModeTypes(fit.ship.type)[TacticalModeType.Kind.DEFENSE]) }
        // The mode's bonus is shown with an explicit + sign.
        assertEquals("+25%", composed { displayedTacticalModeEffect(fit, fit.tacticalMode!!) }!!.text)
    }

    @Test
    fun droneLinkAugmentorShowsTheDroneControlRangeItAdds() {
        val fit = newFit("Vexor")
        val link = edit { fitModule(fit, eveData.moduleTypeOrNull("Drone Link Augmentor I")!!, 0) }
        edit { fit.addDroneGroup(eveData.droneTypeOrNull("Hobgoblin II")!!, 1) }
        // With a Hobgoblin group on the fit, the augmentor's cell shows the 20,000 m it adds.
        assertEquals("+20,000 m", composed { displayedModuleEffect(fit, link) }!!.text)
    }

    @Test
    fun changesShowBySourcesChosenByTheKindSkillOrAttributeTheyChange() = with(CommonEffectSources) {
        fun module(name: String) = eveData.effectSources(eveData.moduleTypeOrNull(name)!!, AffectingItemKind.MODULE)
        fun implant(name: String) = eveData.effectSources(eveData.implantTypeOrNull(name)!!, AffectingItemKind.IMPLANT)
        // The sentry augmentor has two sources, damage first and then CPU output. Each of the
        // other items maps to exactly one source.
        assertEquals(listOf(SENTRY_DAMAGE, CPU_OUTPUT), module("Medium Sentry Damage Augmentor I"))
        assertEquals(listOf(ICE_HARVESTER_DURATION), module("Ice Harvester Upgrade I"))
        assertEquals(listOf(MINING_CYCLE_DURATION),
            eveData.effectSources(eveData.chargeTypeOrNull("Mining Laser Optimization Charge")!!, AffectingItemKind.MODULE))
        assertEquals(listOf(SCAN_TIME_EFFECT), module("Medium Signal Focusing Kit I"))
        assertEquals(listOf(PROBE_SCAN_TIME_EFFECT), implant("Poteque 'Prospector' Astrometric Acquisition AQ-706"))
        assertEquals(listOf(ELECTRONICS_UPGRADES_CPU_NEED), implant("Zainou 'Gypsy' Electronics Upgrades EU-603"))
        assertEquals(listOf(POWER_UPGRADES_CPU_NEED), implant("Inherent Implants 'Squire' Energy Grid Upgrades EU-703"))
        assertEquals(listOf(SHIELD_UPGRADES_POWER_NEED), implant("Zainou 'Gnome' Shield Upgrades SU-603"))
        assertEquals(listOf(SALVAGER_ACCESS_DIFFICULTY_BONUS), module("Medium Salvage Tackle I"))
        assertEquals(listOf(RELIC_ANALYZER_VIRUS_COHERENCE), module("Medium Emission Scope Sharpener I"))
        assertEquals(listOf(DATA_ANALYZER_VIRUS_COHERENCE), module("Medium Memetic Algorithm Bank I"))
        assertEquals(listOf(SPEED_LIMIT), module("Entosis Link I"))
    }

    @Test
    fun miningDronesAndModulesThatLeaveResidueShowIt() {
        val fit = newFit("Vexor")
        val augmented = edit { fit.addDroneGroup(eveData.droneTypeOrNull("'Augmented' Mining Drone")!!, 2) }
        val miners = edit { fit.addDroneGroup(eveData.droneTypeOrNull("Mining Drone II")!!, 2) }
        val laser = edit { fitModule(fit, eveData.moduleTypeOrNull("Modulated Deep Core Miner II")!!, 0) }
        fun residue(drones: DroneGroup) =
            composed { DroneProperties.MINING_RESIDUE.valueOrMissingText(fit, DroneInfo(fit, emptyMap(), drones), isCellDisplay = true) }
        assertEquals(Value("1,785 m³/h"), residue(augmented))
        // Plain mining drones leave no residue, so the source gives null rather than a value.
        assertNull(residue(miners))
        // The module residue source is found among the OTHER module row sources by its
        // description; single fails unless exactly one matches.
        val moduleResidue = ModuleRowEffectSources.OTHER.single { it.description == "mining residue" }
        assertEquals(Value("816 m³/h"), composed { moduleResidue.valueOrMissingText(fit, ModuleInfo(fit, emptyMap(), laser), isCellDisplay = true) })
    }

    @Test
    fun boosterShowsTheChangeToTheSpeedFactorOfTheFittedPropulsionModule() {
        val fit = newFit("Caracal")
        edit { fitModule(fit, eveData.moduleTypeOrNull("10MN Afterburner II")!!, 0) }
        val booster = edit { fitBooster(fit, eveData.boosterTypeOrNull("Agency 'Overclocker' SB5 Dose II")!!) }
        assertEquals("+5.0%", composed { displayedBoosterEffect(fit, booster) }!!.text)
    }

    @Test
    fun propulsionModeChangingPropulsionModulesShowsTheirSpeedBoostBonus() {
        // The !! fails at once if no tactical modes are found for the Jackdaw.
        val jackdaw = eveData.tacticalModeTypesOrNull(eveData.shipTypeOrNull("Jackdaw")!!)!![TacticalModeType.Kind.PROPULSION]
        // assertSame requires the speed bonus to resolve to that exact source object, not just an
        // equal one.
        assertSame(TacticalModeEffectSources.AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
            TacticalModeEffectSources.speedBonus(jackdaw))
    }
}
