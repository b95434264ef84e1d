/*
 * Chooses and formats the values shown in a module's row of the effect column.
 * ModuleRowEffectSources builds each value as a ModulePropertyEffectSource from five parts: a
 * property selector, the ACTIVE state, a description, a rule combining a group of identical
 * modules, and a formatter. ofKind then gathers these into per-kind lists, and OTHER is a
 * catch-all list. displayedModuleEffect merges the effects of the module and its loaded charge,
 * then picks one of four display paths: burst jammers get a fixed text, known kinds show their own
 * list, other kinds lead with the first change they make, and the rest fall back to OTHER.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.EveData
import eve.data.ModuleType
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDamage
import eve.data.asDistance
import eve.data.asDps
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.asPercentage
import eve.data.asSpeed
import eve.data.asTimeSec
import eve.data.fractionAsPercentage
import eve.data.typeid.isArmorRepairer
import eve.data.typeid.isArmorRepairerInclAncillary
import eve.data.typeid.isBurstJammer
import eve.data.typeid.isCapacitorEmission
import eve.data.typeid.isCommandBurst
import eve.data.typeid.isEcmWithRange
import eve.data.typeid.isEntropicDisintegrator
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isPropulsionModule
import eve.data.typeid.isRemoteArmorRepairerInclAncillary
import eve.data.typeid.isRemoteCapacitorTransmitter
import eve.data.typeid.isRemoteShieldBoosterInclAncillary
import eve.data.typeid.isScanner
import eve.data.typeid.isSensorDampener
import eve.data.typeid.isShieldBooster
import eve.data.typeid.isShieldBoosterInclAncillary
import eve.data.typeid.isStasisWebifier
import eve.data.typeid.isStructureRepairer
import eve.data.typeid.isTargetPainter
import eve.data.typeid.isTurretOrVortonProjector
import eve.data.typeid.isWarpScramblerOrDisruptor
import eve.data.typeid.isWeaponDisruptor
import ixlavik.FittingContext
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property
import ixlavik.ui.fiteditor.TextAndTooltip
import ixlavik.utils.switchableCollectAsState

/**
 * The values shown for modules in the effect column, by module kind. They show while the module is
 * active, so a module that is only online shows just the changes it makes while online.
 */
internal object ModuleRowEffectSources {

    /**
     * A value that adds up over a group of modules, shown while the module is active.
     */
    private fun total(
        description: String,
        property: @Composable Fit.(Module) -> Property<Double>?,
        formatValue: (Double, isCellDisplay: Boolean) -> String?
    ) = ModulePropertyEffectSource(property, Module.State.ACTIVE, description, { value, count -> value * count }, formatValue)

    /**
     * A value that is the same for each module of a group.
     */
    private fun <T> each(
        description: String,
        property: @Composable Fit.(Module) -> Property<T>?,
        formatValue: (T, isCellDisplay: Boolean) -> String?
    ) = ModulePropertyEffectSource(property, Module.State.ACTIVE, description, { value, _ -> value }, formatValue)

    /**
     * A property of the charge loaded in the module.
     */
    private fun chargeProperty(property: @Composable (Charge) -> Property<Double>?): @Composable Fit.(Module) -> Property<Double>? =
        { module -> module.loadedChargeFlow?.switchableCollectAsState()?.value?.let { property(it) } }

    /**
     * Formatters receive isCellDisplay, so the cell can get a shorter form than the tooltip.
     * Formatters that ignore the flag show the same text in both places.
     */
    private val seconds = { value: Double, _: Boolean -> value.asTimeSec() }
    /**
     * The two flags passed are always opposite: isCellDisplay and its negation.
     */
    private val hitpointsPerSecond = { value: Double, isCellDisplay: Boolean -> value.asHitpointsPerSecond(isCellDisplay, !isCellDisplay) }
    private val hitpoints = { value: Double, _: Boolean -> value.asHitPoints() }
    /**
     * No decimals in the cell and one in the tooltip, always with a sign.
     */
    private val percentBonus = { value: Double, isCellDisplay: Boolean -> asPercentage(value, if (isCellDisplay) 0 else 1, withSign = true) }
    /**
     * Used for Int properties such as cycle and ship counts.
     */
    private val count = { value: Int, _: Boolean -> value.toString() }

    /**
     * total multiplies by the group count, so a group of 3 turrets doing 100 DPS each shows 300.
     */
    val DPS = total("damage per second", TOTAL_DPS_PROPERTY) { value, _ -> asDps(value, withUnits = true) }
    val VOLLEY = total("volley damage", TOTAL_VOLLEY_DAMAGE_PROPERTY) { value, _ -> asDamage(value, withUnits = true) }
    /**
     * each ignores the count, so a group of 4 launchers shows one module's reload time, not four
     * times it.
     */
    val RELOAD_TIME = each("reload time", { ReloadTime(this, it) }, formatValue = seconds)
    val SPOOLUP_CYCLES = each("cycles to full damage", { SpoolupCyclesProperty(this, it) }, formatValue = count)
    val SPOOLUP_TIME = each("time to full damage", { SpoolupTimeProperty(this, it) }, formatValue = seconds)
    /**
     * chargeProperty yields null when no charge is loaded, so this source then shows nothing.
     */
    val MISSILE_FLIGHT_TIME = each("missile flight time", chargeProperty { MissileFlightTimeProperty(it) }, formatValue = seconds)
    val MISSILE_EXPLOSION_RADIUS = each("missile explosion radius",
        chargeProperty(ModuleEffectSources.MISSILE_EXPLOSION_RADIUS_PROPERTY)) { value, _ -> value.asDistance() }
    /**
     * The selector picks the duration property for the module, and it is shown in seconds.
     */
    val DURATION = each("duration", { DurationPropertySelector(this, it) }, formatValue = seconds)

    /**
     * Boost rates are totals, so they scale with the group count the way DPS does.
     */
    val SHIELD_HP_BOOST_RATE = total("shield boosted", { ShieldHpBoostRateLambda(this, it) }, hitpointsPerSecond)
    val SHIELD_EHP_BOOST_RATE = total("effective shield boosted", { ShieldEhpBoostRateLambda(this, it) }, hitpointsPerSecond)
    /**
     * Per-clip values use each, so they stay those of a single module even when the row shows
     * several.
     */
    val SHIELD_HP_BOOSTED_PER_CLIP = each("shield HP boosted per clip",
        AncillaryBoostedShieldHpPerClipProperty) { value, _ -> AncillaryBoostedShieldHpPerClipText(value) }
    val SHIELD_EHP_BOOSTED_PER_CLIP = each("effective shield HP boosted per clip",
        AncillaryBoostedShieldEhpPerClipProperty) { value, _ -> AncillaryBoostedShieldEhpPerClipText(value) }
    /**
     * Per-cycle repair amount times the count. ofKind also uses it for remote armor repairers.
     */
    val ARMOR_HP_REPAIRED = total("armor HP repaired per cycle", { it.armorHpRepaired }) { value, _ -> value.asHitPoints() }
    val ARMOR_ACTIVATIONS_PER_CLIP = each("activations per clip",
        AncillaryArmorRepairerActivationsPerClipProperty) { value, _ -> AncillaryArmorRepairerActivationsPerClipText(value) }
    val ARMOR_REPAIRER_TIME_PER_CLIP = each("repair time per clip",
        AncillaryArmorRepairerTimePerClipProperty) { value, _ -> AncillaryArmorRepairerTimePerClipText(value) }
    val ARMOR_EHP_REPAIRED_PER_CLIP = each("effective armor HP repaired per clip",
        AncillaryRepairedArmorEhpPerClipProperty) { value, _ -> AncillaryRepairedArmorEhpPerClipText(value) }
    /**
     * Local structure repair, shown as a rate that adds up over the group.
     */
    val STRUCTURE_HP_REPAIR_RATE = total("structure repaired", { StructureHpRepairRate(this, it) }, hitpointsPerSecond)
    val STRUCTURE_EHP_REPAIR_RATE = total("effective structure repaired", { StructureEhpRepairRate(this, it) }, hitpointsPerSecond)
    val REMOTE_SHIELD_HP_BOOSTED = total("shield HP boosted per cycle", { it.shieldHpBoosted }, hitpoints)

    /**
     * Capacitor transfer adds up over a group, both as a rate and per cycle.
     */
    val ENERGY_TRANSFERRED_PER_SECOND = total("capacitor transmitted",
        { EnergyTransferredPerSecondPropertySelector(this, it) }) { value, _ -> value.asCapacitorEnergyPerSecond() }
    val ENERGY_TRANSFERRED = total("capacitor transmitted per cycle",
        ModuleEffectSources.ENERGY_TRANSFERRED_PROPERTY) { value, _ -> asCapacitorEnergy(value) }
    /**
     * Neutralization follows the same per-second and per-cycle split; drones reuse these names
     * from DroneProperties.
     */
    val ENERGY_NEUTRALIZED_PER_SECOND = total("energy neutralized",
        { EnergyNeutralizedPerSecondPropertySelector(this, it) }) { value, _ -> value.asCapacitorEnergyPerSecond() }
    val ENERGY_NEUTRALIZED = total("energy neutralized per cycle",
        { EnergyNeutralizedPropertySelector(this, it) }) { value, _ -> asCapacitorEnergy(value) }
    val CAPACITOR_BOOSTED_PER_SECOND = total("capacitor boosted",
        { CapBoostedPerSecondPropertySelector(this, it) }) { value, _ -> CapBoostedPerSecondFormatter(value) }

    /**
     * The value is a fraction shown as a percentage, whole in the cell and with one decimal in the
     * tooltip.
     */
    val JAM_CHANCE = each("chance to jam the target", ModuleEffectSources.JAM_CHANCE) { value, isCellDisplay ->
        fractionAsPercentage(value, if (isCellDisplay) 0 else 1)
    }
    /**
     * Always one decimal, in cell and tooltip alike. String.format uses the default locale, so the
     * decimal separator follows it.
     */
    val ECM_STRENGTH = each("ECM strength against the target's sensors", { EcmStrengthTowardFitSelector(this, it) }) { value, _ ->
        "%.1f".format(value)
    }
    /**
     * Fixed text with no property behind it; displayedModuleEffect puts it first for burst
     * jammers.
     */
    val BURST_JAMMER = ModuleTextEffectSource("Breaks locks in range")

    /**
     * Bonuses to a target's attributes are per module and formatted with percentBonus.
     */
    val TARGETING_RANGE_BONUS = each("target's targeting range", TARGETING_RANGE_BONUS_PROPERTY, formatValue = percentBonus)
    val SCAN_RESOLUTION_BONUS = each("target's scan resolution", { ScanResolutionBonusPropertyLambda(this, it) }, formatValue = percentBonus)
    val OPTIMAL_RANGE_BONUS = each("target's optimal range", { OptimalRangeBonusProperty(this, it) }, formatValue = percentBonus)
    val FALLOFF_BONUS = each("target's falloff", ModuleEffectSources.FALLOFF_BONUS_PROPERTY, formatValue = percentBonus)
    val TRACKING_SPEED_BONUS = each("target's tracking speed", TRACKING_SPEED_BONUS_PROPERTY, formatValue = percentBonus)
    val MISSILE_VELOCITY_BONUS = each("target's missile velocity", { MissileVelocityBonusProperty(this, it) }, formatValue = percentBonus)
    val MISSILE_FLIGHT_TIME_BONUS = each("target's missile flight time",
        ModuleEffectSources.MISSILE_FLIGHT_TIME_BONUS_PROPERTY, formatValue = percentBonus)
    val EXPLOSION_RADIUS_BONUS = each("target's missile explosion radius",
        ModuleEffectSources.EXPLOSION_RADIUS_BONUS_PROPERTY, formatValue = percentBonus)
    val EXPLOSION_VELOCITY_BONUS = each("target's missile explosion velocity",
        ModuleEffectSources.EXPLOSION_VELOCITY_BONUS_PROPERTY, formatValue = percentBonus)
    val SIGNATURE_RADIUS_BONUS = each("target's signature radius", { SignatureRadiusBonusProperty(this, it) }, formatValue = percentBonus)
    /**
     * The speed-factor text always carries a sign.
     */
    val SPEED_FACTOR = each("speed factor", { SpeedFactorProperty(this, it) }) { value, _ -> PropmodSpeedFactorFormat(value, withSign = true) }
    /**
     * Singular only for exactly 1, so 0 and 2 both read as "points".
     */
    val WARP_DISRUPTION_STRENGTH = each("warp disruption strength", WARP_DISRUPTION_STRENGTH_PROPERTY) { value, _ ->
        if (value == 1) "1 point" else "$value points"
    }
    /**
     * Command bursts show only how long their buff lasts.
     */
    val BUFF_DURATION = each("buff duration", { CommandBurstDurationSelector(this, it) }, formatValue = seconds)

    /**
     * The values of modules of other kinds; each shows only for modules that have it.
     */
    val OTHER = listOf(
        CAPACITOR_BOOSTED_PER_SECOND,
        each("mining yield", ModuleEffectSources.MINING_INFO_PROPERTY) { value, _ -> value.toString() },
        each("mining residue", ModuleEffectSources.MINING_RESIDUE_PROPERTY) { value, _ -> value.residue?.toString() },
        each("fuel needed", { ConsumptionQuantityPropertySelector(this, it) }) { value, isCellDisplay ->
            ConsumptionQuantityFormatter(value, isCellDisplay)
        },
        each("scan time", { if (it.type.isScanner) ScanTimePropertyLambda(this, it) else null }, formatValue = seconds),
        each("probe scan time", chargeProperty { ProbeScanTimeProperty(it) }, formatValue = seconds),
        each("max. scan deviation", chargeProperty(ModuleEffectSources.MAX_SCAN_DEVIATION)) { value, _ ->
            value.asDistance()
        },
        each("scan strength bonus", { ScanStrengthBonusPropertyLambda(this, it) }, formatValue = percentBonus),
        each("sensor strength bonus", { SensorStrengthBonusPropertyLambda(this, it) }, formatValue = percentBonus),
        each("access chance bonus", AccessDifficultyBonusProperty, formatValue = percentBonus),
        each("virus coherence", VIRUS_COHERENCE_PROPERTY) { value, _ -> "%.0f".format(value) },
        each("virus strength", VIRUS_STRENGTH_PROPERTY) { value, _ -> "%.0f".format(value) },
        each("virus element slots", VIRUS_ELEMENT_SLOTS_PROPERTY, formatValue = count),
        each("tractor beam velocity", TRACTOR_VELOCITY_PROPERTY) { value, _ -> value.asSpeed() },
        each("field radius", { MjfgRadiusProperty(this, it) }) { value, _ -> value.asDistance() },
        each("ships jumped", { MjfgShipJumpCapProperty(this, it) }, formatValue = count),
        each("reactivation delay", { ReactivationDelay(this, it) }, formatValue = seconds),
        each("drone damage bonus", TRIAGE_DRONE_DAMAGE, formatValue = percentBonus),
    )

    /**
     * The values of modules of [type]'s kind, the main one first, or null for a kind that shows
     * only the changes it makes.
     */
    fun ofKind(eveData: EveData, type: ModuleType): List<ModulePropertyEffectSource<*>>? = with(eveData) {
        // Branches are tried from top to bottom and the first match wins. Entropic disintegrators
        // also pass the turret check, so their branch must come first to get the spool-up values.
        when {
            isTurretOrVortonProjector(type) && type.isEntropicDisintegrator -> listOf(DPS, VOLLEY, SPOOLUP_CYCLES, SPOOLUP_TIME, RELOAD_TIME)
            isTurretOrVortonProjector(type) -> listOf(DPS, VOLLEY, RELOAD_TIME)
            isMissileLauncher(type) -> listOf(DPS, VOLLEY, MISSILE_FLIGHT_TIME, MISSILE_EXPLOSION_RADIUS, RELOAD_TIME)
            // Types that count under InclAncillary but are not plain boosters get the per-clip
            // values. Plain shield boosters fall through to the next branch.
            isShieldBoosterInclAncillary(type) && !type.isShieldBooster ->
                listOf(SHIELD_HP_BOOST_RATE, SHIELD_EHP_BOOST_RATE, SHIELD_HP_BOOSTED_PER_CLIP, SHIELD_EHP_BOOSTED_PER_CLIP, DURATION)
            type.isShieldBooster -> listOf(SHIELD_HP_BOOST_RATE, SHIELD_EHP_BOOST_RATE, DURATION)
            // The same split as for shield boosters: only the InclAncillary-but-not-plain types
            // get per-clip values.
            isArmorRepairerInclAncillary(type) && !type.isArmorRepairer ->
                listOf(ARMOR_HP_REPAIRED, ARMOR_EHP_REPAIRED_PER_CLIP, ARMOR_ACTIVATIONS_PER_CLIP, ARMOR_REPAIRER_TIME_PER_CLIP, DURATION)
            type.isArmorRepairer -> listOf(ARMOR_HP_REPAIRED, DURATION)
            type.isStructureRepairer -> listOf(STRUCTURE_HP_REPAIR_RATE, STRUCTURE_EHP_REPAIR_RATE, DURATION)
            // Remote shield boosters show the amount boosted per cycle, totalled over the group.
            isRemoteShieldBoosterInclAncillary(type) -> listOf(REMOTE_SHIELD_HP_BOOSTED, DURATION)
            // Remote armor repairers reuse the local ARMOR_HP_REPAIRED source.
            isRemoteArmorRepairerInclAncillary(type) -> listOf(ARMOR_HP_REPAIRED, DURATION)
            isRemoteCapacitorTransmitter(type) -> listOf(ENERGY_TRANSFERRED_PER_SECOND, ENERGY_TRANSFERRED, DURATION)
            type.isCapacitorEmission -> listOf(ENERGY_NEUTRALIZED_PER_SECOND, ENERGY_NEUTRALIZED, DURATION)
            // Burst jammers match here too, and displayedModuleEffect passes this list on after
            // the BURST_JAMMER text.
            type.isEcmWithRange || type.isBurstJammer -> listOf(JAM_CHANCE, ECM_STRENGTH, DURATION)
            type.isSensorDampener -> listOf(TARGETING_RANGE_BONUS, SCAN_RESOLUTION_BONUS)
            type.isWeaponDisruptor -> listOf(OPTIMAL_RANGE_BONUS, FALLOFF_BONUS, TRACKING_SPEED_BONUS, MISSILE_VELOCITY_BONUS,
                MISSILE_FLIGHT_TIME_BONUS, EXPLOSION_RADIUS_BONUS, EXPLOSION_VELOCITY_BONUS)
            type.isTargetPainter -> listOf(SIGNATURE_RADIUS_BONUS)
            // Webifiers and propulsion modules share one speed-factor source.
            type.isStasisWebifier || type.isPropulsionModule -> listOf(SPEED_FACTOR, DURATION)
            type.isWarpScramblerOrDisruptor -> listOf(WARP_DISRUPTION_STRENGTH)
            // Kinds matching no branch get null rather than an empty list. displayedModuleEffect
            // treats that null as "no list of its own" and takes another path.
            isCommandBurst(type) -> listOf(BUFF_DURATION)
            else -> null
        }
    }
}

/**
 * The effect of [module] and of the charge loaded in it, shown in the module's row. When
 * [moduleCount] is not null, that many identical modules are shown together.
 *
 * The values of the module's kind come first, then the changes the module and the charge make
 * to the fit; the first of these that has a value is shown in the cell. A module of another kind
 * shows the first change it makes, or "N/A" when nothing it changes is fitted, and whichever
 * other values it has.
 */
@Composable
fun displayedModuleEffect(fit: Fit, module: Module, moduleCount: Int? = null): TextAndTooltip? {
    // Read as state, so the row recomposes when the loaded charge changes. It is null when there
    // is no charge flow or the flow holds no charge.
    val charge = module.loadedChargeFlow?.switchableCollectAsState()?.value
    val moduleEffects = module.collectAppliedEffectsByTargetProperty()
    val chargeEffects = charge?.collectAppliedEffectsByTargetProperty().orEmpty()
    // Keys are the union of both maps, and a property changed by both gets the module's effects
    // before the charge's. For example, {A: [m1]} and {A: [c1], B: [c2]} merge to {A: [m1, c1], B:
    // [c2]}.
    val appliedEffects = (moduleEffects.keys + chargeEffects.keys).associateWith<AttributeProperty<*>, Collection<AppliedEffect>> {
        moduleEffects[it].orEmpty() + chargeEffects[it].orEmpty()
    }
    val info = ModuleInfo(fit, appliedEffects, module, moduleCount)
    val eveData = FittingContext.eveData
    val moduleType = module.type
    val chargeType = charge?.type
    // Depends only on the module type, so a charge swap doesn't rebuild it.
    val ofKind = remember(moduleType) { ModuleRowEffectSources.ofKind(eveData, moduleType) }
    // Keyed on both types, so swapping charges rebuilds the changes. The module's sources come
    // before the charge's.
    val changes = remember(moduleType, chargeType) {
        eveData.effectSources(moduleType, AffectingItemKind.MODULE) +
                chargeType?.let { eveData.effectSources(it, AffectingItemKind.MODULE) }.orEmpty()
    }
    // The in-projection lets module-only sources and generic ones typed for AffectingItemInfo
    // share one list.
    val sources: List<DisplayedEffectSource<in ModuleInfo>> = ofKind.orEmpty() + changes
    // The first change is dropped here because withMergedMainSource receives it separately as the
    // main source.
    val otherSources: List<DisplayedEffectSource<in ModuleInfo>> = changes.drop(1) + ModuleRowEffectSources.OTHER
    return when {
        // Tested before ofKind, which also returns a list for burst jammers; otherwise they would
        // take the next branch.
        moduleType.isBurstJammer -> info.withSeparateMainSource(ModuleRowEffectSources.BURST_JAMMER, sources)
        ofKind != null -> info.withoutMainSource(sources = sources)
        // Kinds without a list of their own lead with their first change, and their other changes
        // and the OTHER values follow in the tooltip.
        changes.isNotEmpty() -> info.withMergedMainSource(changes.first(), otherSources)
        else -> info.withoutMainSource(sources = ModuleRowEffectSources.OTHER)
    }
}
