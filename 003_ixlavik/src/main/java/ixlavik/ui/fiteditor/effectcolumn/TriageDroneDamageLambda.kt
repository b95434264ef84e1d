/*
 * Composable lambda that exposes a module's drone damage bonus only while its fit has a drone with
 * a damage multiplier.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property
import ixlavik.utils.collectAsState

/**
 * Drones come from module.fit, not the Fit argument; an empty drone list gives null.
 */
internal val TRIAGE_DRONE_DAMAGE: @Composable (Fit, Module) -> Property<Double>? = { _, module ->
    val drones by module.fit.drones.fittedProperty.collectAsState()
    val hasDamageDrones = drones.any { it.damageMultiplier != null }
    if (hasDamageDrones) module.droneDamageBonus else null
}
