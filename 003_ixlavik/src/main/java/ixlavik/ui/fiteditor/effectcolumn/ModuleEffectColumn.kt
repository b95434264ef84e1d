/*
 * Holds lambdas that choose which property the effect column shows for a module in a fit or for a
 * charge, and any of them may return null. Module sources take the fit and the module, while
 * charge sources take only the charge. Most sources read a property straight off the module and
 * ignore the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.Charge
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

/**
 * Composable sources of the properties shown in the effect column of modules and charges.
 */
internal object ModuleEffectSources {

    /**
     * The fit argument is ignored here but kept so that every module source has the same
     * signature, including JAM_CHANCE, which does use it.
     */
    val ENERGY_TRANSFERRED_PROPERTY: @Composable (Fit, Module) -> Property<Double>? =
        { _, module -> module.energyTransferred }

    val EXPLOSION_RADIUS_BONUS_PROPERTY: @Composable (Fit, Module) -> Property<Double>? =
        { _, module -> module.explosionRadiusBonus }

    val EXPLOSION_VELOCITY_BONUS_PROPERTY: @Composable (Fit, Module) -> Property<Double>? =
        { _, module -> module.explosionVelocityBonus }

    val FALLOFF_BONUS_PROPERTY: @Composable (Fit, Module) -> Property<Double>? =
        { _, module -> module.falloffBonus }

    /**
     * This is the only source here that uses the fit: jamChance is given both the module and the
     * fit.
     */
    val JAM_CHANCE: @Composable (Fit, Module) -> Property<Double>? =
        { fit, module -> jamChance(module, fit) }

    /**
     * Charge sources read from the charge alone, so no fit is involved.
     */
    val MAX_SCAN_DEVIATION: @Composable (Charge) -> Property<Double>? =
        { charge -> charge.baseMaxScanDeviation }

    val MINING_INFO_PROPERTY: @Composable (Fit, Module) -> Property<MiningInfo>? =
        { _, module -> module.miningInfo }

    // The residue is read from the same mining info as the yield
    val MINING_RESIDUE_PROPERTY: @Composable (Fit, Module) -> Property<MiningInfo>? =
        { _, module -> module.miningInfo }

    val MISSILE_EXPLOSION_RADIUS_PROPERTY: @Composable (Charge) -> Property<Double>? =
        { charge -> charge.missileExplosionRadius }

    val MISSILE_FLIGHT_TIME_BONUS_PROPERTY: @Composable (Fit, Module) -> Property<Double>? =
        { _, module -> module.missileFlightTimeBonus }
}
