/*
 * Holds implant-specific effect sources, each built by fromOptionalProperty from a property, a
 * name, a unit and the text shown when the fit has nothing affected. The module-modifier selection
 * picks the three fixed ones when the changing item is an implant. It uses commandBurstDuration
 * for command burst buff duration changes.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import ixlavik.fitting.AttributeProperty
import ixlavik.ui.fiteditor.effectcolumn.AppliedEffectSource.Companion.fromOptionalProperty

/**
 * Effect sources of implants, beyond those of [CommonEffectSources].
 */
object ImplantEffectSources {

    /**
     * The top-level value is named in full because this property has the same simple name and
     * would otherwise refer to itself inside its own initializer.
     */
    val AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS = fromOptionalProperty(
        ixlavik.ui.fiteditor.effectcolumn.AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS, name = "auto-targeting missile explosion radius",
        unit = AttributeProperty<*>::meterDigit, missingText = "No auto-targeting missiles fitted")

    val DEFENDER_MISSILE_VELOCITY = fromOptionalProperty(
        ixlavik.ui.fiteditor.effectcolumn.DEFENDER_MISSILE_VELOCITY, name = "defender missile velocity",
        unit = AttributeProperty<*>::milPerSecDigit, missingText = "No defender missiles fitted")

    val PROPMOD_SPEED_FACTOR_BONUS = fromOptionalProperty(
        ixlavik.ui.fiteditor.effectcolumn.PROPMOD_SPEED_FACTOR_BONUS, name = "propulsion module speed boost",
        unit = AttributeProperty<*>::propmodSpeedFactorDigit, missingText = "No propulsion modules fitted")

    /**
     * The buff duration of the command bursts accepted by [moduleFilter].
     */
    fun commandBurstDuration(moduleFilter: (eveData: EveData, moduleType: ModuleType) -> Boolean) = fromOptionalProperty(
        mindlinkBonus(moduleFilter), name = "command burst duration",
        unit = AttributeProperty<*>::milliSecondsDigit, missingText = "No affected command bursts fitted")
}
