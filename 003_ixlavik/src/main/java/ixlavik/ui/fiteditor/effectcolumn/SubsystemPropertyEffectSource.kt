/*
 * Shows the bonuses of a subsystem in the effect column. Each SubsystemPropertyEffectSource pairs
 * a composable that looks up one subsystem property with a formatter. When displayed, it reads the
 * property as Compose state, so the text follows changes, and it shows nothing for a subsystem
 * without the property. SubsystemEffectSources builds the fixed set of these and gathers them in
 * ALL. Nearly all are percentages with fewer decimals in the table cell, plus one flat shield
 * hitpoints bonus.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import eve.data.asHitPoints
import eve.data.asPercentageWithPrecisionAtMost
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Property
import ixlavik.fitting.Subsystem
import ixlavik.utils.collectAsState

/**
 * A subsystem whose effects are displayed.
 */
class SubsystemInfo(
    override val fit: Fit,
    override val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
    val subsystem: Subsystem,
) : AffectingItemInfo

/**
 * Shows a property of a subsystem, formatted by [formatValue]. A subsystem without the property
 * shows nothing.
 */
class SubsystemPropertyEffectSource(
    val property: @Composable (Subsystem) -> Property<Double>?,
    description: String,
    val formatValue: (value: Double, isCellDisplay: Boolean) -> String,
) : DisplayedEffectSource<SubsystemInfo>(description) {

    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: SubsystemInfo, isCellDisplay: Boolean): ValueOrMissing? {
        // The lookup runs in composition. Null means this subsystem has no such bonus, and the
        // source shows nothing.
        val subsystemProperty = property(affectingItemInfo.subsystem) ?: return null
        val value by subsystemProperty.collectAsState()
        // A present property always yields a Value and never a missing text.
        return Value(formatValue(value, isCellDisplay))
    }
}

/**
 * The subsystem bonuses shown in the effect column; the bonuses are percentages, except the shield
 * hitpoints.
 */
object SubsystemEffectSources {

    /**
     * The cell gets 0 decimals and other displays at most 1, which keeps the cell short.
     */
    private fun percentBonus(property: @Composable (Subsystem) -> Property<Double>?, description: String) =
        SubsystemPropertyEffectSource(property, description) { value, isCellDisplay ->
            value.asPercentageWithPrecisionAtMost(if (isCellDisplay) 0 else 1)
        }

    /**
     * Each lookup is wrapped in a lambda so it is called in composition with the subsystem being
     * shown, not when this object is initialized.
     */
    val REDUCTION_IN_MEDIUM_ENERGY_TURRET_FITTING = percentBonus(
        { SubsystemEffectSources_REDUCTION_IN_MEDIUM_ENERGY_TURRET_FITTING(it) }, "reduction in medium energy turret fitting")
    val REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING = percentBonus(
        { SubsystemEffectSources_REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING(it) }, "reduction in medium hybrid turret fitting")
    val REDUCTION_IN_MEDIUM_LAUNCHER_FITTING = percentBonus(
        { SubsystemEffectSources_REDUCTION_IN_MEDIUM_LAUNCHER_FITTING(it) }, "reduction in medium launcher fitting")
    val REDUCTION_IN_MEDIUM_PROJECTILE_TURRET_FITTING = percentBonus(
        { SubsystemEffectSources_REDUCTION_IN_MEDIUM_PROJECTILE_TURRET_FITTING(it) }, "reduction in medium projectile turret fitting")
    val REDUCTION_IN_MED_REMOTE_ARMOR_REPAIRER_FITTING = percentBonus(
        { SubsystemEffectSources_REDUCTION_IN_MED_REMOTE_ARMOR_REPAIRER_FITTING(it) }, "reduction in medium remote armor repairer fitting")
    val REDUCTION_IN_MED_REMOTE_SHIELD_BOOSTER_FITTING = percentBonus(
        { SubsystemEffectSources_REDUCTION_IN_MED_REMOTE_SHIELD_BOOSTER_FITTING(it) }, "reduction in medium remote shield booster fitting")
    val REMOTE_ARMOR_REPAIRER_FALLOFF_BONUS = percentBonus(
        { SubsystemEffectSources_REMOTE_ARMOR_REPAIRER_FALLOFF_BONUS(it) }, "bonus to remote armor repairer falloff")
    val REMOTE_ARMOR_REPAIRER_OPTIMAL_BONUS = percentBonus(
        { SubsystemEffectSources_REMOTE_ARMOR_REPAIRER_OPTIMAL_BONUS(it) }, "bonus to remote armor repairer optimal range")
    val REMOTE_SHIELD_BOOSTER_FALLOFF_BONUS = percentBonus(
        { SubsystemEffectSources_REMOTE_SHIELD_BOOSTER_FALLOFF_BONUS(it) }, "bonus to remote shield booster falloff")
    /**
     * Hitpoints are shown with a leading plus sign, and the cell flag is ignored.
     */
    val SHIELD_HITPOINTS_FLAT_BONUS = SubsystemPropertyEffectSource(
        { SubsystemEffectSources_SHIELD_HITPOINTS_FLAT_BONUS(it) }, "bonus to shield hitpoints") { value, _ ->
        "+${value.asHitPoints()}"
    }

    /**
     * Lists every source defined above, in declaration order. A new source must be added here as
     * well to be part of ALL.
     */
    val ALL = listOf(
        REDUCTION_IN_MEDIUM_ENERGY_TURRET_FITTING, REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING,
        REDUCTION_IN_MEDIUM_LAUNCHER_FITTING, REDUCTION_IN_MEDIUM_PROJECTILE_TURRET_FITTING,
        REDUCTION_IN_MED_REMOTE_ARMOR_REPAIRER_FITTING, REDUCTION_IN_MED_REMOTE_SHIELD_BOOSTER_FITTING,
        REMOTE_ARMOR_REPAIRER_FALLOFF_BONUS, REMOTE_ARMOR_REPAIRER_OPTIMAL_BONUS, REMOTE_SHIELD_BOOSTER_FALLOFF_BONUS,
        SHIELD_HITPOINTS_FLAT_BONUS,
    )
}
