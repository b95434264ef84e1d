/*
 * Exposes a charge's missileFlightTime as a nullable Double property to composable effect-column
 * code.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Charge
import ixlavik.fitting.Property

internal object MissileFlightTimeProperty {
    @Composable
    operator fun invoke(charge: Charge): Property<Double>? = charge.missileFlightTime
}
