/*
 * Checks how the fitting engine applies modifiers. It covers operation order and overrides,
 * stacking penalties, module state and enabled flags, charges and implants. It also covers
 * subsystems, tactical modes, mutated types and flow emissions. Tests edit fits through
 * engine.modify and then read ship, module and drone properties. testModule builds synthetic
 * low-slot modules that change the ship's cargo capacity.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItems
import eve.data.AttributeModifier.Operation
import eve.data.DamageType
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FittingEngineTest {

    private val eveData = EveData.load()
    private val attributes = eveData.attributes
    private val engine = FittingEngine(eveData)

    private fun <T> edit(block: FittingEngine.ModificationScope.() -> T): T = runBlocking { engine.modify(block) }

    private fun newFit(shipName: String) = edit { newFit(eveData.shipTypeOrNull(shipName)!!) }

    private fun moduleType(name: String) = eveData.moduleTypeOrNull(name)!!

    private fun Fit.fitted(name: String, slotIndex: Int = 0) = edit { fitModule(this@fitted, moduleType(name), slotIndex) }

    /**
     * Compares with a tolerance of 1e-6, enough for products of decimal factors.
     */
    private fun assertValue(expected: Double, item: EveItem<*>, attribute: Attribute<Double>) =
        assertEquals(expected, item.property(attribute).value, 1e-6)

    /**
     * A low slot module changing the ship's cargo capacity by each of [modifications], in [state].
     */
    private fun testModule(vararg modifications: Pair<Operation, Double>, state: AttributeModifier.State = AttributeModifier.State.ONLINE): ModuleType {
        // Modification i takes its magnitude from the attribute magnitudes[i], which here only
        // holds the number; more than eight modifications would index past this list.
        val magnitudes = listOf(attributes.cpu, attributes.power, attributes.upgradeCost, attributes.duration,
            attributes.capacitorNeed, attributes.reloadTime, attributes.maxRange, attributes.falloff)
        // The built type has no skill requirements, charges or hardpoint, and its top state is
        // OVERLOADED, so only its modifiers matter.
        return ModuleType(itemId = -1, name = "Test", groupId = 0, volume = 0.0,
            attributeValues = modifications.indices.associate { magnitudes[it] to modifications[it].second },
            modifiers = modifications.mapIndexed { i, (operation, _) ->
                AttributeModifier(AffectedItems.SHIP, attributes.capacity, operation, magnitudes[i], state, null, null)
            },
            requiredSkillIds = emptySet(), mutation = null, slotType = ModuleSlotType.LOW, variationParentTypeId = -1,
            metaGroupId = 1, metaLevel = 0, hardpoint = null, maxState = AttributeModifier.State.OVERLOADED,
            isProjected = false, chargeGroupIds = emptySet(), chargeSize = null)
    }

    @Test
    fun operationsApplyInTheirOrder() {
        val fit = newFit("Caracal")  // cargo capacity 450
        val capacity = fit.ship.property(attributes.capacity)
        // The operations are listed roughly in reverse of the order they apply; UNHANDLED changes
        // nothing.
        edit {
            fitModule(fit, testModule(Operation.POST_DIVIDE to 2.0, Operation.MULTIPLY_PERCENT to 80.0,
                Operation.ADD_PERCENT to 10.0, Operation.POST_MULTIPLY to 1.5, Operation.SUBTRACT to 50.0,
                Operation.ADD to 100.0, Operation.PRE_MULTIPLY to 2.0, Operation.UNHANDLED to 7.0), 0)
        }
        // 450 × 2 = 900, + 100 − 50 = 950, × 1.5 = 1425, × 1.1 = 1567.5, × 0.8 = 1254, / 2 = 627.
        assertEquals((450 * 2.0 + 100 - 50) * 1.5 * 1.1 * 0.8 / 2, capacity.value, 1e-9)

        edit { fitModule(fit, testModule(Operation.SET to 123.0, Operation.ADD to 1000.0), 1) }
        // SET overrides every other operation on the property, including the first module's, so
        // capacity is exactly 123.
        assertEquals(123.0, capacity.value)

        edit {
            // Slot 1 is emptied first so the new module can take it; the first test module stays
            // in slot 0.
            removeModule(fit, ModuleSlotType.LOW, 1)
            fitModule(fit, testModule(Operation.SET_MAX_ABS to -300.0, Operation.SET_MAX_ABS to 200.0), 1)
        }
        // Of −300 and 200, SET_MAX_ABS keeps the one with the larger absolute value, −300.
        assertEquals(-300.0, capacity.value)
    }

    @Test
    fun penalizedModifiersOfModulesStack() {
        val fit = newFit("Caracal")
        // Fits three of the same module into slots 0, 1 and 2.
        repeat(3) { fit.fitted("Medium Core Defense Field Extender I", it) }
        // Signature radius is penalized: +10% each, reduced by the rank of the rig.
        val penalized = listOf(10.0, 10 * stackingPenaltyFactor(1), 10 * stackingPenaltyFactor(2))
        // Multiplies 135 by 1 plus each penalized percent over 100; the second and third modules
        // add less than 10% each.
        assertEquals(135 * penalized.fold(1.0) { product, percent -> product * (1 + percent / 100) }, fit.signatureRadius.value, 1e-9)
        // The third factor is about 0.5706, so that module adds about 5.7%.
        assertEquals(0.5706, stackingPenaltyFactor(2), 1e-4)
        // Gathers every applied effect of the fitted modules that targets signature radius.
        val rigEffects = fit.modules.all.value.flatMap { it.appliedEffects.value }.filter { it.targetProperty == fit.signatureRadius }
        // Sorting descending makes the comparison independent of module order; each effect's
        // magnitude is already penalized.
        assertEquals(penalized, rigEffects.map { it.magnitude.value!! }.sortedDescending())
        // Shield capacity is not penalized: +25% by the skill at V, +15% by each rig.
        assertValue(2100 * 1.25 * 1.15 * 1.15 * 1.15, fit.ship, attributes.shieldCapacity)
    }

    @Test
    fun moduleStateGatesItsModifiers() {
        val fit = newFit("Caracal")
        val mwd = fit.fitted("50MN Microwarpdrive II")
        val capacitor = fit.ship.property(attributes.capacitorCapacity)
        fun assertShip(signatureRadius: Double, capacitorCapacity: Double) {
            assertEquals(signatureRadius, fit.signatureRadius.value, 1e-9)
            assertEquals(capacitorCapacity, capacitor.value, 1e-9)
        }
        // With the MWD active, signature is 135 × 6 = 810 and capacitor is 1750 × 0.75 = 1312.5.
        assertShip(135.0 * 6, 1400 * 1.25 * 0.75)
        edit { setState(mwd, Module.State.ONLINE) }
        // With the MWD only online, the signature bonus is gone but the capacitor penalty stays,
        // so that modifier needs only the online state.
        assertShip(135.0, 1400 * 1.25 * 0.75)
        edit { setState(mwd, Module.State.OFFLINE) }
        // Offline, both modifiers are gone and capacitor is 1750.
        assertShip(135.0, 1400 * 1.25)
        // A disabled module has no effect even while its state is active.
        edit { setState(mwd, Module.State.ACTIVE); setEnabled(mwd, false) }
        assertShip(135.0, 1400 * 1.25)

        // Its modifier needs the overloaded state, so capacity stays 450 after fitting and becomes
        // 550 only once the module is overloaded.
        val overloadable = edit { fitModule(fit, testModule(Operation.ADD to 100.0, state = AttributeModifier.State.OVERLOADED), 0) }
        assertValue(450.0, fit.ship, attributes.capacity)
        edit { setState(overloadable, Module.State.OVERLOADED) }
        assertValue(550.0, fit.ship, attributes.capacity)
    }

    @Test
    fun chargeChangesItsModule() {
        val fit = newFit("Vexor")
        val blaster = fit.fitted("Heavy Neutron Blaster II")
        fit.fitted("Magnetic Field Stabilizer II")
        // Pre-multiplied by the stabilizer, +15% by the skill at V and +50% by the hull
        assertValue(3.3 * 1.1 * 1.15 * 1.5, blaster, attributes.damageMultiplier)
        // Without a charge the blaster's range is 2500; the damage multiplier above is about 6.26.
        assertValue(2500.0, blaster, attributes.maxRange)

        edit { setCharge(blaster, eveData.chargeTypeOrNull("Antimatter Charge M")!!) }
        // The charge halves the range to 1250.
        assertValue(1250.0, blaster, attributes.maxRange)
        // The charge's only applied effect targets its module's maxRange property.
        assertEquals(listOf(blaster.property(attributes.maxRange)), blaster.loadedCharge!!.appliedEffects.value.map { it.targetProperty })

        edit { removeCharge(blaster) }
        // After removeCharge the charge flow holds null and the range is back at 2500.
        assertNull(blaster.loadedChargeFlow!!.value)
        assertValue(2500.0, blaster, attributes.maxRange)
    }

    @Test
    fun disabledImplantHasNoEffect() {
        val fit = newFit("Caracal")
        val implant = edit { fitImplant(fit, eveData.implantTypeOrNull("Low-grade Slave Alpha")!!) }
        assertEquals(implant, fit.implants.inSlot(0))
        // 1300 × 1.25 × 1.02 = 1657.5 with the implant; disabling it leaves 1625.
        assertValue(1300 * 1.25 * 1.02, fit.ship, attributes.armorHP)
        edit { setEnabled(implant, false) }
        assertValue(1300 * 1.25, fit.ship, attributes.armorHP)
    }

    @Test
    fun subsystemAndTacticalModeChangeShipValues() {
        val tengu = newFit("Tengu")
        edit { setSubsystem(tengu, eveData.subsystemTypeOrNull("Tengu Defensive - Supplemental Screening")!!) }
        // The defensive entry of the subsystem flows now holds the chosen type.
        assertEquals("Tengu Defensive - Supplemental Screening", tengu.subsystemFlowByKind!![SubsystemType.Kind.DEFENSIVE].value!!.type.name)
        // (2000 + 2500) × 1.25 = 5625.
        assertValue((2000.0 + 2500) * 1.25, tengu.ship, attributes.shieldCapacity)
        // With this subsystem set, four medium slots count as relevant.
        assertEquals(4, tengu.modules.relevantSlotCount(ModuleSlotType.MEDIUM).value)

        val jackdaw = newFit("Jackdaw")
        // Modes are looked up by kind from the Jackdaw's hull type.
        val modes = eveData.tacticalModeTypes(jackdaw.ship.type)
        edit { setTacticalMode(jackdaw, modes[TacticalModeType.Kind.DEFENSE]) }
        // Defense mode divides signature 80 by 1.5, about 53.33; its EM resonance bonus divisor is
        // 0.75.
        assertEquals(80 / 1.5, jackdaw.signatureRadius.value, 1e-9)
        assertEquals(0.75, jackdaw.tacticalMode!!.resonanceBonusDiv[DamageType.EM]!!.value, 1e-4)
        edit { setTacticalMode(jackdaw, modes[TacticalModeType.Kind.SHARPSHOOTER]) }
        // Switching to sharpshooter replaces the defense mode, so signature is back at 80 and
        // target range is 62500 / 0.6667 ≈ 93745.
        assertEquals(80.0, jackdaw.signatureRadius.value)
        assertValue(50000 * 1.25 / 0.6667, jackdaw.ship, attributes.maxTargetRange)
    }

    @Test
    fun mutatedTypesApplyTheirValues() {
        val fit = newFit("Vexor")
        val mutaplasmid = eveData.mutaplasmidOrNull("Unstable Light Drone Mutaplasmid")!!
        val droneType = eveData.droneTypeOrNull("Hobgoblin II")!!
            .mutated(eveData, mutaplasmid, "Mutated Hobgoblin", mapOf(attributes.damageMultiplier to 2.1))
        // The mutated damage multiplier 2.1 replaces the base value before bonuses apply: 2.1 ×
        // 1.5 × 1.25 × 1.5 ≈ 5.906.
        val drones = edit { fit.addDroneGroup(droneType, 5) }
        // +50% by Drone Interfacing and +25% by Light Drone Operation at V, +50% by the hull
        assertValue(2.1 * 1.5 * 1.25 * 1.5, drones, attributes.damageMultiplier)

        // The mutaplasmid here is fetched by id rather than by name, and the mutated range is set
        // to 11000.
        val webType = moduleType("Stasis Webifier II").mutated(eveData, eveData.mutaplasmid(47702), "Mutated Web",
            mapOf(attributes.maxRange to 11000.0))
        val web = edit { fitModule(fit, webType, 0) }
        // The web's range is the mutated 11000, with nothing added on top.
        assertValue(11000.0, web, attributes.maxRange)
    }

    @Test
    fun propertiesEmitAfterModify() = runBlocking {
        val fit = newFit("Vexor")
        // The state flows are collected in a separate scope on the Default dispatcher, which is
        // cancelled at the end so its coroutines do not outlive the test.
        val scope = CoroutineScope(Dispatchers.Default)
        val signatureRadius = fit.signatureRadius.stateFlow(scope)
        val doubled = fit.signatureRadius.map { it * 2 }.stateFlow(scope)
        val activeModules = fit.modules.all.filter { it.isActive }.stateFlow(scope)
        val extender = fit.fitted("Medium Shield Extender II")
        // The direct flow already holds the new signature radius right after the edit returns.
        assertEquals(155.0, signatureRadius.value)
        // The mapped flow may update later, so the test waits up to 5 s for 155 × 2 = 310.
        withTimeout(5000) { doubled.first { it == 310.0 } }
        edit { setState(extender, Module.State.ACTIVE) }
        // Activating the extender makes the filtered module list emit exactly that module.
        withTimeout(5000) { activeModules.first { it == listOf(extender) } }
        scope.cancel()
    }
}
